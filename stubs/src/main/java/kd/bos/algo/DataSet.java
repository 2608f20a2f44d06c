// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {
	private final RowMeta rowMeta;
	private final List<Row> rows = new ArrayList<>();

	DataSet(RowMeta rowMeta, List<Object[]> data) {
		this.rowMeta = rowMeta;
		for (Object[] values : data) {
			rows.add(new Row(rowMeta, values));
		}
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}
}
