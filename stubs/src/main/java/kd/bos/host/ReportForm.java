// Stand-in for the host platform (kd.bos): the form runtime that opens a report form and raises its plug-ins' events.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * An open report form: its plug-ins, model, view and page cache. Each action a user takes is a
 * request: the controls' listeners are set up afresh and getEntityType is raised before it. The view
 * keeps what a user sees: visibility, captions, combo items, tips, shown forms, columns and rows.
 */
public class ReportForm implements IFormView, IDataModel, IPageCache {
	private final MainEntityType originalType;
	private MainEntityType type;
	/**
	 * The same plug-in objects serve the form for its whole life in this stub, so a value a
	 * plug-in keeps in its own field lasts from one action to the next; the platform creates
	 * plug-in instances afresh for each request, where such a field starts over and the page cache
	 * carries values across requests.
	 */
	private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
	private final String dataPlugin;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final FormShowParameter formShowParameter = new FormShowParameter();
	private final List<String> tips = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<CellStyleRule> cellStyleRules = new ArrayList<>();
	private List<DynamicObject> handedRows = new ArrayList<>();
	private ReportQueryParam lastQueryParam;

	/** Opens the report form: creates its plug-ins, model, view and controls, then raises the opening events. */
	public static ReportForm open(String formId) {
		return new ReportForm(formId);
	}

	@SuppressWarnings("unchecked")
	private ReportForm(String formId) {
		JsonObject meta = EntityMetadataCache.getMetadataFile(formId);
		originalType = (MainEntityType) EntityMetadataCache.getDataEntityType(formId).copy();
		type = originalType;
		formShowParameter.setFormId(formId);
		formShowParameter.setAppId(meta.has("appId") ? meta.get("appId").getAsString() : null);
		for (IDataEntityProperty prop : originalType.getProperties()) {
			String key = prop.getName();
			String kind = ((DynamicProperty) prop).getKind();
			controls.put(key, "mulbasedata".equals(kind) ? new MulBasedataEdit(key, this)
					: "basedata".equals(kind) ? new BasedataEdit(key, this)
					: "combo".equals(kind) ? new ComboEdit(key, this) : new FieldEdit(key, this));
			values.put(key, convert(prop, null));
		}
		List<AbstractReportColumn> columns = new ArrayList<>();
		for (JsonElement e : array(meta, "columns")) {
			JsonObject c = e.getAsJsonObject();
			ReportColumn column = ReportColumn.createBaseDataColumn(c.get("key").getAsString(),
					c.has("entity") ? c.get("entity").getAsString() : null);
			column.setCaption(new LocaleString(c.has("caption") ? c.get("caption").getAsString() : column.getFieldKey()));
			columns.add(column);
		}
		controls.put("reportlistap", new ReportList("reportlistap", this, columns));
		List<Map<String, Object>> filterColumns = new ArrayList<>();
		for (JsonElement e : array(meta, "filterColumns")) {
			filterColumns.add(new Gson().fromJson(e, Map.class));
		}
		controls.put("commonfs", new FilterGrid("commonfs", this, filterColumns));
		for (JsonElement e : array(meta, "plugins")) {
			AbstractReportFormPlugin plugin = (AbstractReportFormPlugin) create(e.getAsString());
			plugin.setView(this, this);
			plugins.add(plugin);
		}
		dataPlugin = meta.has("dataPlugin") ? meta.get("dataPlugin").getAsString() : null;
		request();
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.afterCreateNewData(new EventObject(this));
		}
	}

	// ---- actions a user takes ----

	/** Sets a field as a user would: base data by object or id, multi-select base data by a list of them. */
	public void set(String key, Object value) {
		request();
		setValue(key, value);
	}

	/** Opens the field's picker: the rows of its base entity that pass the plug-ins' list filters, or null when cancelled. */
	public List<DynamicObject> f7(String key) {
		request();
		IDataEntityProperty prop = type.getProperty(key);
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(baseEntity(prop));
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(key), prop, parameter);
		for (BeforeF7SelectListener listener : ((BasedataEdit) getControl(key)).getBeforeF7SelectListeners()) {
			listener.beforeF7Select(event);
		}
		if (event.isCancel()) {
			return null;
		}
		List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
		List<DynamicObject> rows = new ArrayList<>();
		// The platform's F7 opens a list form for a user to pick from; this stub shows no form and
		// returns every row of the base entity that passes the filters, loading only the id.
		for (DynamicObject row : BusinessDataServiceHelper.load(baseEntity(prop), "id", filters.toArray(new QFilter[0]))) {
			rows.add(row);
		}
		return rows;
	}

	/** Rows the host's report engine gives the next query of a form without a data plug-in. */
	public void handRows(List<Map<String, Object>> rows) {
		handedRows = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			DynamicObject obj = new DynamicObject(null);
			row.forEach(obj::set);
			handedRows.add(obj);
		}
	}

	/** Queries: true when the plug-ins let the query run and the list was filled. */
	public boolean query() {
		request();
		return runQuery();
	}

	/** Refreshes: the query again unless a plug-in cancels the operation. */
	public boolean refresh() {
		request();
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("refresh"));
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.beforeDoOperation(args);
		}
		return !args.isCancel() && runQuery();
	}

	/** Clicks the link of a row of the report list. */
	public void click(int rowIndex) {
		request();
		ReportList list = getControl("reportlistap");
		for (HyperLinkClickListener listener : list.getHyperClickListeners()) {
			listener.hyperLinkClick(new HyperLinkClickEvent(list, rowIndex));
		}
	}

	/** Restores saved filter values: each is set into the model, then the plug-ins get the saved object. */
	public void restore(Map<String, Object> saved) {
		request();
		DynamicObject savedObject = new DynamicObject(type);
		for (Map.Entry<String, Object> e : saved.entrySet()) {
			savedObject.set(e.getKey(), convert(type.getProperty(e.getKey()), e.getValue()));
		}
		for (String key : saved.keySet()) {
			setValue(key, savedObject.get(key));
		}
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.afterSetModelValue(savedObject);
		}
	}

	// ---- what a user sees ----

	public boolean isVisible(String key) {
		return !Boolean.FALSE.equals(visible.get(key));
	}

	public String getCaption(String key) {
		return ((FieldEdit) getControl(key)).getCaption().getLocaleValue();
	}

	public List<String> getTips() {
		return tips;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public List<CellStyleRule> getCellStyleRules() {
		return cellStyleRules;
	}

	/** The parameters of the last query that ran. */
	public ReportQueryParam getLastQueryParam() {
		return lastQueryParam;
	}

	public List<String> getFieldKeys() {
		return new ArrayList<>(values.keySet());
	}

	// ---- the request cycle ----

	private void request() {
		for (Control control : controls.values()) {
			control.clearListeners();
		}
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.initialize();
		}
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.registerListener(new EventObject(this));
		}
		GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(originalType);
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.getEntityType(args);
		}
		type = args.getNewEntityType() != null ? args.getNewEntityType() : originalType;
	}

	private boolean runQuery() {
		FilterInfo filter = new FilterInfo();
		for (IDataEntityProperty prop : type.getProperties()) {
			Object value = values.get(prop.getName());
			if (prop instanceof MulBasedataProp) {
				DynamicObjectCollection objects = new DynamicObjectCollection();
				for (DynamicObject link : (DynamicObjectCollection) value) {
					objects.add(link.getDynamicObject("fbasedataid"));
				}
				value = objects;
			}
			filter.put(prop.getName(), value);
		}
		ReportQueryParam param = new ReportQueryParam(filter);
		for (AbstractReportFormPlugin plugin : plugins) {
			if (!plugin.verifyQuery(param)) {
				return false;
			}
		}
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.beforeQuery(param);
		}
		List<DynamicObject> rows = handedRows;
		if (dataPlugin != null) {
			rows = new ArrayList<>();
			try {
				// A new data plug-in serves each query.
				DataSet dataSet = ((AbstractReportListDataPlugin) create(dataPlugin)).query(param, null);
				for (Row row : dataSet) {
					DynamicObject obj = new DynamicObject(null);
					for (Field field : dataSet.getRowMeta().getFields()) {
						obj.set(field.getName(), row.get(field.getName()));
					}
					rows.add(obj);
				}
			} catch (Throwable e) {
				throw new IllegalStateException(e);
			}
		}
		ReportList list = getControl("reportlistap");
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.afterCreateColumn(new CreateColumnEvent(list.getColumns()));
		}
		cellStyleRules.clear();
		for (AbstractReportFormPlugin plugin : plugins) {
			plugin.setCellStyleRules(cellStyleRules);
		}
		for (DynamicObject row : rows) {
			for (AbstractReportColumn c : list.getColumns()) {
				ReportColumn column = (ReportColumn) c;
				Object value = row.get(column.getFieldKey());
				if (column.getEntityId() != null && value != null && !(value instanceof DynamicObject)) {
					row.set(column.getFieldKey(), Store.get(column.getEntityId(), value));
				}
			}
		}
		list.setRows(rows);
		lastQueryParam = param;
		return true;
	}

	// ---- model ----

	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	/** Stores the value in the property's form and raises propertyChanged when it changed. */
	@Override
	public void setValue(String key, Object value) {
		IDataEntityProperty prop = type.getProperty(key);
		Object newValue = convert(prop, value);
		Object old = values.put(key, newValue);
		if (!Objects.equals(identity(old), identity(newValue))) {
			for (AbstractReportFormPlugin plugin : plugins) {
				plugin.propertyChanged(new PropertyChangedArgs(prop));
			}
		}
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	private Object convert(IDataEntityProperty prop, Object value) {
		if (prop instanceof MulBasedataProp) {
			MulBasedataDynamicObjectCollection links = new MulBasedataDynamicObjectCollection();
			Collection<?> items = value instanceof Collection ? (Collection<?>) value : new ArrayList<>();
			for (Object item : items) {
				DynamicObject link = new DynamicObject(((MulBasedataProp) prop).getItemType());
				if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() != null
						&& ((DynamicObject) item).getDataEntityType().getProperty("fbasedataid") != null) {
					item = ((DynamicObject) item).get("fbasedataid");
				}
				DynamicObject base = item instanceof DynamicObject ? (DynamicObject) item : Store.get(baseEntity(prop), item);
				if (base == null) {
					// An id that no longer exists: only its id is known.
					base = new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntity(prop)));
					base.set("id", item);
				}
				link.set("fbasedataid", base);
				link.set("fbasedataid_id", base.getPkValue());
				links.add(link);
			}
			return links;
		}
		if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			return Store.get(baseEntity(prop), value);
		}
		return value instanceof StringBuilder ? value.toString() : value;
	}

	private static Object identity(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof DynamicObjectCollection) {
			List<Object> ids = new ArrayList<>();
			for (DynamicObject link : (DynamicObjectCollection) value) {
				ids.add(link.get("fbasedataid_id"));
			}
			return ids;
		}
		return value;
	}

	private static String baseEntity(IDataEntityProperty prop) {
		return prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId();
	}

	// ---- view ----

	@Override
	public IDataModel getModel() {
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	@Override
	public void showTipNotification(String tip) {
		tips.add(tip);
	}

	/**
	 * Does nothing in this stub, unlike the platform, where updateView sends the named control's
	 * current value to the client so the page shows it.
	 */
	@Override
	public void updateView(String key) {
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	// ---- page cache ----

	@Override
	public String get(String key) {
		return pageCache.get(key);
	}

	@Override
	public void put(String key, String value) {
		pageCache.put(key, value);
	}

	@Override
	public void remove(String key) {
		pageCache.remove(key);
	}

	private static Iterable<JsonElement> array(JsonObject meta, String key) {
		return meta.has(key) ? meta.getAsJsonArray(key) : new com.google.gson.JsonArray();
	}

	private static Object create(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
