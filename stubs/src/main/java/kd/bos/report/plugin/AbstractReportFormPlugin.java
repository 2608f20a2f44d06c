// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateColumnEvent;

/** The base of a report form plug-in: the host sets its view and page cache and raises these events. */
public abstract class AbstractReportFormPlugin {
	private IFormView view;
	private IPageCache pageCache;

	public void setView(IFormView view, IPageCache pageCache) {
		this.view = view;
		this.pageCache = pageCache;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public <T> T getControl(String key) {
		return view.getControl(key);
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public void afterCreateColumn(CreateColumnEvent event) {
	}

	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
	}

	/** Raised after the host has restored saved filter values into the model. */
	public void afterSetModelValue(DynamicObject savedValues) {
	}
}
