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
		if (id == null) {
			return null;
		}
		DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingle(id, "ccm_dimension");
		if (dimensionObj == null) {
			return null;
		}
		List<Role> roles = new ArrayList<>();
		for (DynamicObject row : dimensionObj.getDynamicObjectCollection("entry")) {
			DynamicObject roleType = row.getDynamicObject("roletype");
			String roleTypeNumber = null;
			String baseDataKey = null;
			String roleName = row.getString("rolename");
			if (roleType != null) {
				roleTypeNumber = roleType.getString("number");
				baseDataKey = roleType.getString("basedatakey");
				// Without a role name of its own, the role is called after its role type.
				if (roleName == null || roleName.trim().isEmpty()) {
					roleName = roleType.getString("name");
				}
			}
			roles.add(new Role(roleTypeNumber, roleName, row.getString("element"), baseDataKey));
		}
		return new Dimension(dimensionObj.getLong("id"), roles);
	}
}
