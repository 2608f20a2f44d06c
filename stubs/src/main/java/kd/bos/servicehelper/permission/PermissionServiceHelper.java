// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
	/** The orgs listed on the user's permorgs; a user with none listed has permission on all orgs. */
	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		List<Long> orgs = new ArrayList<>();
		DynamicObject user = Store.get("bos_user", userId);
		if (user != null) {
			for (DynamicObject link : user.getDynamicObjectCollection("permorgs")) {
				orgs.add(link.getLong("fbasedataid_id"));
			}
		}
		return new HasPermOrgResult(orgs.isEmpty(), orgs);
	}
}
