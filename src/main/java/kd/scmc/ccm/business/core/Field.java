package kd.scmc.ccm.business.core;

/**
 * A registered bill field: the entry holding it (blank for a header field) and its name.
 */
public class Field {
	private final String entryKey;
	private final String fullName;

	public Field(String entryKey, String fullName) {
		this.entryKey = entryKey;
		this.fullName = fullName;
	}

	public String getEntryKey() {
		return entryKey;
	}

	/** The field name, without the entry prefix. */
	public String getFullName() {
		return fullName;
	}
}
