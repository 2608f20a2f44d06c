package kd.scmc.ccm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionHelper {

	private PermissionHelper() {
	}

	/**
	 * Orgs on which the current user holds the given permission item of the entity.
	 */
	public static HasPermOrgResult getAllPermOrgs(String entityNum, String appId, String permItemId) {
		long userId = RequestContext.get().getCurrUserId();
		return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
	}
}
