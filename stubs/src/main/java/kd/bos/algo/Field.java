// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.algo;

public class Field {
	private final String name;
	private final DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}
}
