// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {
	private final FilterInfo filter;
	private final Map<String, Object> customParam = new LinkedHashMap<>();

	public ReportQueryParam(FilterInfo filter) {
		this.filter = filter;
	}

	public FilterInfo getFilter() {
		return filter;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}
}
