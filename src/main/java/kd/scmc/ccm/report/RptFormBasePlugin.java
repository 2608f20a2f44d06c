/*
 * Drives the filter panel and column layout of a credit control report from the selected credit
 * scheme. When the scheme changes, every multi-basedata filter field is cleared. Only the fields
 * mapped to the roles of the scheme's dimension are then shown, with role captions, and the others
 * are hidden. The dimension id is kept in the page cache, where getEntityType reads it to retarget
 * the role filter properties to each role's base data entity. Before a query, role columns are
 * rebuilt after the scheme column and the queried scheme id is recorded. A refresh is blocked when
 * the current scheme differs from that recorded id.
 */
package kd.scmc.ccm.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;

public class RptFormBasePlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Keys of filter fields on the model; schemeChange fills the last three from the selected
	 * scheme and clears them when no scheme is set.
	 */
	protected static final String KEY_SCHEME_S = "scheme_s";
	protected static final String KEY_DIMENSION_S = "dimension_s";
	protected static final String KEY_ORGFUNC_S = "orgfunc_s";
	protected static final String KEY_CURRENCY_S = "currency_s";

	//记录当前查询的信控方案
	private static final String KEY_QUERY_SCHEME = "now_query_scheme";

	/**
	 * Applies a stored set of filter values: it copies scheme_s into the model, then shows and
	 * captions each role filter of that scheme's dimension and reloads its selected base data by
	 * id. Nothing happens on null input, and unlike schemeChange it leaves dimension, orgfunc and
	 * currency untouched.
	 */
	public void afterSetModelValue(DynamicObject scheme) {
		if (scheme != null) {
			List<String> allFilterControlKeys = getAllFilterControlKeys();
			List<String> visiableKeys = new LinkedList<>();
			// unvisiableKeys is the same list object as allFilterControlKeys, so removing a role
			// key below also removes it from the full list; what remains are the non-role filters,
			// hidden at the end.
			List<String> unvisiableKeys = allFilterControlKeys;
			DynamicObject creditScheme = scheme.getDynamicObject(KEY_SCHEME_S);
			getModel().setValue(KEY_SCHEME_S, creditScheme);
			if (creditScheme != null) {
				DynamicObject dimension = creditScheme.getDynamicObject("dimension");
				// The cached id is what getEntityType reads; getMapper below reads the scheme from
				// the model, so the setValue above must come first.
				getPageCache().put("dimensionid", dimension.getString("id"));

				DimensionEntryFieldMapper mapper = getMapper();
				List<String> roleNumbers = mapper.getRoleNumbers();
				for (String roleNumer : roleNumbers) {
					String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
					// Key of the base data entity the role refers to, used to load the stored
					// selections.
					String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
					visiableKeys.add(roleFilterKey);
					unvisiableKeys.remove(roleFilterKey);
					LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));

					FieldEdit control = getControl(roleFilterKey);
					control.setCaption(roleDisplayName);
					((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
					//设置角色值
					if (scheme.get(roleFilterKey) != null && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
						//多基础资料
						MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
						if (roleValueCol != null && roleValueCol.size() > 0) {
							// Primary keys come from each entry's fbasedataid; null entries and
							// empty references are skipped, and the set drops duplicate ids.
							Set<Object> roleValueIDs = new HashSet<Object>(roleValueCol.size());

							for (DynamicObject roDo : roleValueCol) {
								if (roDo != null && roDo.get("fbasedataid") != null) {
									roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
								}
							}
							// Ids that no longer resolve are absent from the returned map, so the
							// rebuilt collection can be smaller, e.g. three stored ids with one
							// deleted record give two values.
							Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
							MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();

							for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
								newRoleMulBDDoCol.add(loadRoleDo);
							}

							// When nothing resolved, the filter is set to null rather than to an
							// empty collection.
							if (newRoleMulBDDoCol.size() < 1) {
								getModel().setValue(roleFilterKey, null);
							} else {
								getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
							}
						} else {
							getModel().setValue(roleFilterKey, null);
						}

					} else {
						getModel().setValue(roleFilterKey, null);
					}

				}
			}

			// Each visibility call is skipped for an empty list.
			if (!visiableKeys.isEmpty()) {
				this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
			}
			if (!unvisiableKeys.isEmpty()) {
				this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
			}

		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Role F7 listeners are attached only when a scheme is already in the model at this point,
		// using that scheme's role keys.
		super.registerListener(e);
		roleFieldListener();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Lays out the filters for whatever scheme the new model holds; dimensionvalue_s is hidden
		// afterwards so the layout step cannot leave it shown.
		schemeChange();
		getView().setVisible(Boolean.FALSE, new String[] {"dimensionvalue_s"});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only a change of scheme_s triggers the filter relayout.
		if (KEY_SCHEME_S.equals(key)) {
			schemeChange();
		}
	}

	/**
	 * Clears all multi-basedata filter fields first, so values picked under an earlier scheme
	 * never carry over. With a scheme, it caches its dimension id, copies dimension, orgfunc and
	 * currency into the filter fields, and shows and captions each role filter. Without one, it
	 * drops the cached id and clears those three fields, and every multi-basedata filter ends in
	 * the hidden list.
	 */
	protected void schemeChange() {
		IDataModel model = getModel();
		IFormView view = getView();
		DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME_S);

		List<String> allFilterControlKeys = getAllFilterControlKeys();
		for (String key : allFilterControlKeys) {
			getModel().setValue(key, null);
		}

		List<String> visiableKeys = new LinkedList<>();
		List<String> unvisiableKeys = allFilterControlKeys;

		if (scheme != null) {
			DynamicObject dimension = scheme.getDynamicObject("dimension");
			getPageCache().put("dimensionid", dimension.getString("id"));

			DimensionEntryFieldMapper mapper = getMapper();
			model.setValue(KEY_DIMENSION_S, scheme.get("dimension"));
			model.setValue(KEY_ORGFUNC_S, scheme.get("orgfunc"));
			model.setValue(KEY_CURRENCY_S, scheme.get("currency"));
			List<String> roleNumbers = mapper.getRoleNumbers();
			for (String roleNumer : roleNumbers) {
				String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
				visiableKeys.add(roleFilterKey);
				unvisiableKeys.remove(roleFilterKey);
				LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));

				FieldEdit control = getControl(roleFilterKey);
				control.setCaption(roleDisplayName);
				((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
				getModel().setValue(roleFilterKey, null);
			}
		} else {
			// Without the cached id, getEntityType returns early and the form keeps its declared
			// entity type.
			getPageCache().remove("dimensionid");
			model.setValue(KEY_DIMENSION_S, null);
			model.setValue(KEY_ORGFUNC_S, null);
			model.setValue(KEY_CURRENCY_S, null);
		}
		if (!visiableKeys.isEmpty()) {
			view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
		}
		if (!unvisiableKeys.isEmpty()) {
			view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
		}
	}

	/**
	 * Needs a scheme in the model; a fresh mapper is built from its dimension's primary key on
	 * every call.
	 */
	protected DimensionEntryFieldMapper getMapper() {
		DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME_S);
		DynamicObject dimension = scheme.getDynamicObject("dimension");
		return new DimensionEntryFieldMapper(dimension.getPkValue());
	}

	/**
	 * Every multi-basedata property of the form's entity type counts as a filter control; a new
	 * list is built per call, so callers may change it.
	 */
	protected List<String> getAllFilterControlKeys() {
		List<String> filterControlKeys = new LinkedList<>();
		MainEntityType dataEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof MulBasedataProp) {
				filterControlKeys.add(prop.getName());
			}
		}
		return filterControlKeys;
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// The scheme must be present both in the query filter and in the model; otherwise a tip is
		// shown and the query stops.
		if (filterInfo.getString(KEY_SCHEME_S) == null || getModel().getValue(KEY_SCHEME_S) == null) {
			getView().showTipNotification(ResManager.loadKDString("请指定信控方案。", "RptFormBasePlugin_0", "scmc-ccm-report", new Object[0]));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {

		super.beforeQuery(queryParam);

		final DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME_S);

		if (scheme != null && !ObjectUtils.isEmpty(scheme.getPkValue())) {
			// Recorded so that beforeDoOperation can tell whether the scheme changed since this
			// query.
			getPageCache().put(KEY_QUERY_SCHEME, scheme.getPkValue().toString());
		}
		ReportList rptList = getControl("reportlistap");
		List<AbstractReportColumn> columns = rptList.getColumns();
		// Role columns of an earlier query may belong to another dimension, so they are built anew.
		columns.removeIf(c -> c instanceof ReportColumn && ((ReportColumn) c).getFieldKey().matches("role\\d"));
		// Role columns go right after the scheme column; with no scheme column the index stays 0
		// and they follow the first column. E.g. [org, scheme, amount] gives index 1, so role
		// columns start at position 2.
		int schemeColumnIndex = 0;
		// Field keys of the remaining columns, used below so a role already having a column is not
		// added twice.
		Set<String> columnKeys = new HashSet<String>(columns.size());
		for (int i = 0; i < columns.size(); i++) {
			AbstractReportColumn column = columns.get(i);
			if (column instanceof ReportColumn) {
				String fieldKey = ((ReportColumn) column).getFieldKey();
				if ("scheme".equals(fieldKey)) {
					schemeColumnIndex = i;
				}
				columnKeys.add(fieldKey);
			}
		}

		DimensionEntryFieldMapper fieldMapper = this.getMapper();
		// A dimension in the query filter takes precedence over the dimension of the scheme in the
		// model.
		if (queryParam.getFilter() != null && queryParam.getFilter().getDynamicObject(KEY_DIMENSION_S) != null) {
			fieldMapper = new DimensionEntryFieldMapper(queryParam.getFilter().getDynamicObject(KEY_DIMENSION_S).getPkValue());
		}
		List<String> roleNumbers = fieldMapper.getRoleNumbers();
		List<AbstractReportColumn> dimensionColumns = new ArrayList<AbstractReportColumn>(roleNumbers.size());
		for (String roleNumber : roleNumbers) {
			String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
			if (!columnKeys.contains(roleFieldKey)) {
				String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
				ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
				baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
				dimensionColumns.add(baseDataColumn);
			}
		}
		columns.addAll(schemeColumnIndex+1, dimensionColumns);

	}

	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		// These columns are kept in the list and only flagged hidden.
		super.afterCreateColumn(event);
		List<AbstractReportColumn> columns = event.getColumns();
		Iterator<AbstractReportColumn> iterator = columns.iterator();
		while (iterator.hasNext()) {
			AbstractReportColumn column = iterator.next();
			if (column instanceof ReportColumn) {
				ReportColumn rc = (ReportColumn) column;
				//取值方式、汇总层级、维度值，是隐藏字段。不需要显示在页面上
				if ("unit_amt".equals(rc.getFieldKey())) {
					rc.setHide(true);
				} else if ("sumlevel".equals(rc.getFieldKey())) {
					rc.setHide(true);
				} else if ("dimensionvalue".equals(rc.getFieldKey())) {
					rc.setHide(true);
				}
			}
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType originalEntityType = e.getOriginalEntityType();
		String dimensionIdStr = this.getPageCache().get("dimensionid");
		if (StringUtils.isBlank(dimensionIdStr)) {
			return;
		}
		MainEntityType newEntityType = null;
		try {
			newEntityType = (MainEntityType) originalEntityType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new RuntimeException(e1);
		}
		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
		List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
		for (String roleNumber : roleNumbers) {

			String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
			String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
			String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
			// 修改角色字段

			if ("bd_customer".equals(baseDataKey)) {
				continue;
			}

			MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
			prop.setBaseEntityId(baseDataKey);
			BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
			bPropMul.setBaseEntityId(baseDataKey);
			MainEntityType newDT = EntityMetadataCache.getDataEntityType(baseDataKey);
			// The simple type built from the referenced entity becomes the complex type of
			// fbasedataid.
			EntityType newSimpleDT = newDT.getSubEntityType(new ArrayList<>(0));

			bPropMul.setComplexType(newSimpleDT);
			// The reference id property is looked up on the collection item type as fbasedataid_id
			// and bound both as object and by name.
			IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
			bPropMul.setRefIdProp(refProp);
			bPropMul.setRefIdPropName(refProp.getName());
		}

		e.setNewEntityType(newEntityType);

	}

	// 角色字段事件监听
	private void roleFieldListener() {
		// Without a scheme no role keys are known, so no picker gets a listener.
		Object scheme = getModel().getValue(KEY_SCHEME_S);
		if (!ObjectUtils.isEmpty(scheme)) {
			DimensionEntryFieldMapper mapper = this.getMapper();
			List<String> roleNumbers = mapper.getRoleNumbers();
			for (String roleNumber : roleNumbers) {
				String roleFieldKey = mapper.getRoleFilterKey(roleNumber);
				BasedataEdit roleValueF7 = this.getControl(roleFieldKey);
				roleValueF7.addBeforeF7SelectListener(this);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 传递参数
		String key = e.getProperty().getName();
		// Only the picker of the role filter whose key matches the event property, ignoring case,
		// gets extra filters. They are the base data filter for the scheme's main org, narrowed to
		// status C.
		IDataModel model = getModel();
		Object scheme = model.getValue(KEY_SCHEME_S);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (!ObjectUtils.isEmpty(scheme)) {
			DimensionEntryFieldMapper mapper = this.getMapper();
			List<String> roleNumbers = mapper.getRoleNumbers();
			long orgId = ((DynamicObject) scheme).getDynamicObject("mainorg").getLong("id");
			for (String roleNumber : roleNumbers) {
				if (key.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
					QFilter filter = BaseDataServiceHelper.getBaseDataFilter(mapper.getBaseDataKey(roleNumber), orgId);
					// When the helper yields no filter, status C alone is used.
					if (!ObjectUtils.isEmpty(filter)) {
						filter.and(new QFilter("status", "=", "C"));
					} else {
						filter = new QFilter("status", "=", "C");
					}
					ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
					listFilterParameter.getQFilters().add(filter);
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		FormOperate op = (FormOperate) e.getSource();

		// Refresh is cancelled when no scheme is set, no query has recorded one, or the recorded
		// id differs. E.g. querying with scheme 100, then switching to 200, blocks refresh until a
		// new query records 200.
		if ("refresh".equals(op.getOperateKey())) {

			DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME_S);
			if (scheme == null || scheme.getPkValue() == null || getPageCache().get(KEY_QUERY_SCHEME) == null
					|| !getPageCache().get(KEY_QUERY_SCHEME).equals(scheme.getPkValue().toString())) {
				e.setCancel(true);
				this.getView()
						.showTipNotification(ResManager.loadKDString("信控方案发生变化，请重新查询。", "RptFormBasePlugin_1", "scmc-ccm-report", new Object[0]));
			}

		}

	}

}
