// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class BasedataProp extends DynamicProperty {
	private String baseEntityId;

	public BasedataProp(String name, String baseEntityId, LocaleString displayName) {
		super(name, "basedata", displayName);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public void setComplexType(EntityType complexType) {
		this.baseEntityId = complexType.getName();
	}

	/**
	 * This and the next setter store nothing here; the platform keeps the id property.
	 */
	public void setRefIdProp(IDataEntityProperty refIdProp) {
	}

	public void setRefIdPropName(String refIdPropName) {
	}
}
