// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.algo;

public class Algo {
	public static Algo create(String algoKey) {
		return new Algo();
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new DataSetBuilder(rowMeta);
	}
}
