// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
	private final RowMeta rowMeta;
	private final List<Object[]> data = new ArrayList<>();

	DataSetBuilder(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	/** Adds a copy of the values, so the caller may reuse its array. */
	public DataSetBuilder append(Object[] values) {
		data.add(values.clone());
		return this;
	}

	public DataSet build() {
		return new DataSet(rowMeta, data);
	}
}
