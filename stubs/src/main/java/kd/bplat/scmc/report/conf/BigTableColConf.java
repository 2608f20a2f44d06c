// Stand-in for the report library (kd.bplat.scmc.report): only what the report plug-ins call.
package kd.bplat.scmc.report.conf;

/** One column setting of a report: key, name, calc type and whether it is shown by default. */
public class BigTableColConf {
	private final String col;
	private String colName;
	private final String calType;
	private final boolean defShow;

	public BigTableColConf(String col, String colName, String calType, boolean defShow) {
		this.col = col;
		this.colName = colName;
		this.calType = calType;
		this.defShow = defShow;
	}

	public String getCol() {
		return col;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getCalType() {
		return calType;
	}

	public boolean isDefShow() {
		return defShow;
	}
}
