// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The report list: its columns last across queries; its rows are those of the last query. */
public class ReportList extends Control {
	private final List<AbstractReportColumn> columns;
	private final List<HyperLinkClickListener> listeners = new ArrayList<>();
	private List<DynamicObject> rows = new ArrayList<>();

	public ReportList(String key, IFormView view, List<AbstractReportColumn> columns) {
		super(key, view);
		this.columns = columns;
	}

	public List<AbstractReportColumn> getColumns() {
		return columns;
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		listeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return listeners;
	}

	@Override
	public void clearListeners() {
		listeners.clear();
	}

	public List<DynamicObject> getRows() {
		return rows;
	}

	public void setRows(List<DynamicObject> rows) {
		this.rows = rows;
	}

	public IReportListModel getReportModel() {
		return rowIndex -> rows.get(rowIndex);
	}
}
