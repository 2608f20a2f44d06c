package kd.scmc.ccm.business.setting;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ccm.business.core.Field;

/**
 * The registration of a bill entity (ccm_entityconfig): which bill field holds each element and
 * role type.
 */
public class EntityConfig {
	private final String entityKey;
	private final Map<String, Field> fieldsByElement = new HashMap<>();
	private final Map<String, Field> fieldsByRoleType = new HashMap<>();

	public EntityConfig(String entityKey) {
		this.entityKey = entityKey;
	}

	/** Registers a field; the first registration of an element or role type wins. */
	public void addField(String element, String roleTypeNumber, Field field) {
		if (element != null && !fieldsByElement.containsKey(element)) {
			fieldsByElement.put(element, field);
		}
		if (roleTypeNumber != null && !fieldsByRoleType.containsKey(roleTypeNumber)) {
			fieldsByRoleType.put(roleTypeNumber, field);
		}
	}

	public String getEntityKey() {
		return entityKey;
	}

	/** The field registered for the element, or null. */
	public Field getField(String element) {
		return fieldsByElement.get(element);
	}

	/** The field registered for the role type number, or null. */
	public Field getRoleField(String roleTypeNumber) {
		return fieldsByRoleType.get(roleTypeNumber);
	}
}
