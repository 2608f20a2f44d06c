package kd.scmc.ccm.business.core;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The role values of one dimension. Its text is the values in role order joined with "|", e.g.
 * "101|1"; a missing value is an empty part.
 */
public class DimensionValue {
	private static final String SEPARATOR = "|";

	private final Dimension dimension;
	private final String[] values;

	public DimensionValue(Dimension dimension) {
		this.dimension = dimension;
		this.values = new String[dimension.getRoles().size()];
	}

	/** Reads the values from the text form; parts beyond the role count are ignored. */
	public void setValue(String value) {
		String[] parts = value == null ? new String[0] : value.split("\\|", -1);
		for (int i = 0; i < values.length; i++) {
			values[i] = i < parts.length ? parts[i] : null;
		}
	}

	public String getValue() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			if (values[i] != null) {
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the value of a role of this dimension (matched by identity, else by role type). A base
	 * data object stands for its pk.
	 */
	public void putValue(Role role, Object value) {
		int index = indexOf(role);
		if (index < 0) {
			throw new IllegalArgumentException("Role " + (role == null ? null : role.getRoleType())
					+ " is not a role of dimension " + dimension.getId());
		}
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		values[index] = value == null ? null : value.toString();
	}

	private int indexOf(Role role) {
		List<Role> roles = dimension.getRoles();
		for (int i = 0; i < roles.size(); i++) {
			if (roles.get(i) == role) {
				return i;
			}
		}
		for (int i = 0; role != null && i < roles.size(); i++) {
			if (Objects.equals(roles.get(i).getRoleType(), role.getRoleType())) {
				return i;
			}
		}
		return -1;
	}
}
