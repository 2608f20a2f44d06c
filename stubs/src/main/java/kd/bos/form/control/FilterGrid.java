// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/** The common filter grid: its columns are maps with a "fieldName". */
public class FilterGrid extends Control {
	private List<Map<String, Object>> filterColumns;

	public FilterGrid(String key, IFormView view, List<Map<String, Object>> filterColumns) {
		super(key, view);
		this.filterColumns = filterColumns;
	}

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}
}
