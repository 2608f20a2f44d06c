package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * Loads a credit dimension from ccm_dimension, its roles in entry order.
 */
public class DimensionReader {

	/** The dimension with the given id, or null if there is none. */
	public Dimension getDimension(Long id) {
		DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingle(id, "ccm_dimension");
		if (dimensionObj == null) {
			return null;
		}
		List<Role> roles = new ArrayList<>();
		for (DynamicObject row : dimensionObj.getDynamicObjectCollection("entry")) {
			DynamicObject roleType = row.getDynamicObject("roletype");
			roles.add(new Role(roleType.getString("number"), row.getString("rolename"), row.getString("element"),
					roleType.getString("basedatakey")));
		}
		return new Dimension(dimensionObj.getLong("id"), roles);
	}
}
