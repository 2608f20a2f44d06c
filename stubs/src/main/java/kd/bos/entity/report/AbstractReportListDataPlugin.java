// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
	public abstract DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable;
}
