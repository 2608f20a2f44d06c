// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.algo;

public class RowMeta {
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	/** The index of the field; a name the rows do not carry is an error, as on the host. */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Field " + name + " not found");
	}
}
