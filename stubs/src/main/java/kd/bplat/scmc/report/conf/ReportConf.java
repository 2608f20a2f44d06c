// Stand-in for the report library (kd.bplat.scmc.report): only what the report plug-ins call.
package kd.bplat.scmc.report.conf;

import java.util.List;

public class ReportConf {
	private final List<BigTableColConf> bigTableColConf;

	public ReportConf(List<BigTableColConf> bigTableColConf) {
		this.bigTableColConf = bigTableColConf;
	}

	public List<BigTableColConf> getBigTableColConf() {
		return bigTableColConf;
	}
}
