package kd.scmc.ccm.business.core;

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

	/** Sets the value of a role of this dimension. */
	public void putValue(Role role, Object value) {
		values[dimension.getRoles().indexOf(role)] = value == null ? null : value.toString();
	}
}
