package kd.scmc.ccm.business.core;

/**
 * One role of a credit dimension (a row of the dimension's role entry).
 */
public class Role {
	private final String roleType;
	private final String roleName;
	private final String element;
	private final String baseDataKey;

	public Role(String roleType, String roleName, String element, String baseDataKey) {
		this.roleType = roleType;
		this.roleName = roleName;
		this.element = element;
		this.baseDataKey = baseDataKey;
	}

	/** The role type number, e.g. CUSTOMER. */
	public String getRoleType() {
		return roleType;
	}

	public String getRoleName() {
		return roleName;
	}

	/** The element a bill registration maps to a bill field. */
	public String getElement() {
		return element;
	}

	/** The base data entity of the role values, e.g. bd_customer. */
	public String getBaseDataKey() {
		return baseDataKey;
	}
}
