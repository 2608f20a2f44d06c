package kd.scmc.ccm.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * Entry point to credit control settings.
 */
public class CreditServiceFacade {

	/** The scheme with the given id, or null if there is none. */
	public CreditScheme getScheme(Long id) {
		return new SchemeReader().getScheme(id);
	}

	/**
	 * The registration of the entity. An unregistered entity gives a config without fields.
	 */
	public EntityConfig getConfig(String entityKey) {
		EntityConfig config = new EntityConfig(entityKey);
		DynamicObject[] registrations = BusinessDataServiceHelper.load("ccm_entityconfig",
				"id,entity,entry.element,entry.roletype,entry.entrykey,entry.fieldname",
				new QFilter[] { new QFilter("entity", "=", entityKey) });
		for (DynamicObject registration : registrations) {
			for (DynamicObject row : registration.getDynamicObjectCollection("entry")) {
				DynamicObject roleType = row.getDynamicObject("roletype");
				String roleTypeNumber = roleType == null ? null : roleType.getString("number");
				Field field = new Field(row.getString("entrykey"), row.getString("fieldname"));
				config.addField(row.getString("element"), roleTypeNumber, field);
			}
		}
		return config;
	}
}
