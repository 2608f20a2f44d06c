// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.algo;

import java.util.Date;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	public Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(String name) {
		return values[meta.getFieldIndex(name)];
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public Integer getInteger(String name) {
		Object v = get(name);
		return v == null ? null : Integer.valueOf(((Number) v).intValue());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}
}
