/*
 * Drives the filter form of a report on credit-control archive changes: picking a scheme fills its
 * dimension, monitoring org and currency, and shows only the role filter fields that the scheme's
 * dimension uses. The dimension id is kept in the page cache under "dimensionid", and
 * getEntityType reads it to rebind each role filter property to that role's base data entity.
 * beforeQuery sends the scheme, dimension and selected role ids to the query and records the
 * queried dimension. beforeDoOperation compares that record with the dimension on the form, so a
 * refresh is only let through while both still match. A link click on a report row opens the
 * matching change bill in view mode.
 */
package kd.scmc.ccm.report.archivechange;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.helper.PermissionHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to F7 selection on the scheme field and the role filter fields, and to link clicks on
 * the report list "reportlistap".
 */
public class ArchiveChangeReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Form key passed to PermissionHelper when the scheme list is limited to orgs the user has
	 * rights on.
	 */
	private static final String KEY_ARCHIVE_CHANGE = "ccm_archivechange_new_rpt";

	private static final String KEY_SCHEMA_S = "scheme_s";

	private static final String KEY_DIMENSION_S = "dimension_s";

	private static final String KEY_ORGFUNC_S = "orgfunc_s";

	private static final String KEY_CURRENCY_S = "currency_s";
	/**
	 * Page cache key holding the dimension primary key, as a string, that the last query ran with.
	 */
	private static final String KEY_QUERY_DIMENSION = "now_query_dimension";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The scheme control is null-checked before the listener is added; the report list control
		// is not.
		BasedataEdit schema = getView().getControl(KEY_SCHEMA_S);
		if (schema != null) {
			schema.addBeforeF7SelectListener(this);
		}
		ReportList list = getControl("reportlistap");
		list.addHyperClickListener(this);
	}

	@Override
	public void initialize() {
		super.initialize();

		// Each of the four role filter controls gets the same listener, and beforeF7Select tells
		// them apart by property name.
		MulBasedataEdit role0 = getView().getControl("role0_s");
		role0.addBeforeF7SelectListener(this);

		MulBasedataEdit role1 = getView().getControl("role1_s");
		role1.addBeforeF7SelectListener(this);

		MulBasedataEdit role2 = getView().getControl("role2_s");
		role2.addBeforeF7SelectListener(this);

		MulBasedataEdit role3 = getView().getControl("role3_s");
		role3.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		schemeChange();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The property name picks the branch: the scheme field gets the status and org filter, and
		// every other field is treated as a role filter.
		String name = e.getProperty().getName();
		// 选择信控方案时过滤有权组织
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		String appId = this.getView().getFormShowParameter().getAppId();

		if (KEY_SCHEMA_S.equals(name)) {
			// Only schemes whose status equals StatusEnum.AUDIT are listed, and they are narrowed
			// to permitted main orgs unless the user has rights on all orgs.
			QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
			HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ARCHIVE_CHANGE, appId, "47150e89000000ac");
			if (!permOrgResult.hasAllOrgPerm()) {
				filter.and("mainorg", "in", permOrgResult.getHasPermOrgs());
			}
			showParameter.getListFilterParameter().getQFilters().add(filter);
		} else {
			Object scheme = getModel().getValue(KEY_SCHEMA_S);
			// With no scheme chosen the role F7 opens unfiltered, because the role base data types
			// cannot be known yet.
			if (ObjectUtils.isEmpty(scheme)) {
				return;
			}
			DimensionEntryFieldMapper mapper = getMapper();
			List<String> roleNumbers = mapper.getRoleNumbers();
			// Base data visibility is judged against the scheme's main org, so this assumes every
			// scheme carries a "mainorg".
			long orgId = ((DynamicObject) scheme).getDynamicObject("mainorg").getLong("id");
			for (String roleNumber : roleNumbers) {
				// The match is case-insensitive, so at most the roles whose filter key equals this
				// field's name add a filter.
				if (!name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
					continue;
				}
				// 过滤基础资料跨组织、停用、暂存
				// When the helper gives no filter for this base data type, the status "C"
				// condition is applied on its own.
				QFilter filter = BaseDataServiceHelper.getBaseDataFilter(mapper.getBaseDataKey(roleNumber), orgId);
				if (!(ObjectUtils.isEmpty(filter))) {
					filter.and(new QFilter("status", "=", "C"));
				}else {
					filter = new QFilter("status", "=", "C");
				}
				showParameter.getListFilterParameter().getQFilters().add(filter);
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "showkeycols":
			IDataModel model = getModel();
			// Both combo values are parsed into sets of column keys before they are compared.
			Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
			Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
			// 填充合计对比项
			fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));
			// 移除非展示项
			boolean result = sumKeyCols.retainAll(showKeyCols);
			// retainAll returns true only when something was dropped. For example, sum
			// ",billno,grade," and show ",billno," leave {billno}, so ",billno," is written back;
			// an empty set is written as null.
			if (result) {
				model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : "," + StringUtils.join(sumKeyCols, ",") + ",");
			}
			break;
		case KEY_SCHEMA_S:
			schemeChange();
			break;
		default:
			break;
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		// 报表的元数据
		MainEntityType originalEntityType = e.getOriginalEntityType();
		// Filled by schemeChange and afterSetModelValue; it is removed when the scheme has no
		// dimension.
		String dimensionIdStr = this.getPageCache().get("dimensionid");
		// 尚未确定信控维度时保留原元数据
		if (kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr)) {
			return;
		}
		MainEntityType newEntityType = null;
		try {
			// The clone is edited so the entity type handed in stays unchanged, and the clone
			// replaces it at the end.
			newEntityType = (MainEntityType) originalEntityType.clone();

		} catch (CloneNotSupportedException e1) {
			throw new RuntimeException(e1);
		}

		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));

		List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
		for (String roleNumber : roleNumbers) {
			// The base data key here is looked up with the field type key, while the other methods
			// in this class pass the role number.
			String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
			String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);

			String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
			// The role filter key must name a multi-base-data property on the report entity, or
			// the cast fails.
			MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);

			// 绑定指定的F7基础资料业务实体
			prop.setBaseEntityId(baseDataKey);
			// The inner "fbasedataid" item property is rebound as well, including its complex type
			// and its ref id property "fbasedataid_id", so the item rows point at the same base
			// data entity as the outer property.
			BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
			bPropMul.setBaseEntityId(baseDataKey);
			bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));
			IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
			bPropMul.setRefIdProp(refProp);
			bPropMul.setRefIdPropName(refProp.getName());

			// 抬头的别名 给前台使用

			LocaleString roleDisplayName = dimensionEntryFieldMapper.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));

			// The display name is also set on the control's property, so the caption follows the
			// dimension's role name.
			FieldEdit control = getControl(roleFilterKey);
			((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);

		}
		// 替换掉默认元数据
		e.setNewEntityType(newEntityType);

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		ReportList reportList = (ReportList) event.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		// Whatever link column was clicked, the row's "billid" is used as the primary key of the
		// "ccm_archive_change" bill.
		DynamicObject rowData = reportModel.getRowData(event.getRowIndex());
		BillShowParameter param = new BillShowParameter();
		param.setFormId("ccm_archive_change");
		param.setPkId(rowData.getString("billid"));
		param.setStatus(OperationStatus.VIEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The opened bill is flagged as already permitted, in view status, on a new main tab.
		param.setHasRight(true);
		getView().showForm(param);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// Both the filter info and the model must hold a scheme; when either is missing, a tip is
		// shown and the query is refused.
		if (filterInfo.getString(KEY_SCHEMA_S) == null || getModel().getValue(KEY_SCHEMA_S) == null) {
			// 请指定信控方案。
			getView()
					.showTipNotification(ResManager.loadKDString("请指定信控方案。", "ArchiveChangeReportPlugin_0", "scmc-ccm-report", new Object[0]));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		// Only the "refresh" operation is checked; other operations pass through untouched.
		if ("refresh".equals(op.getOperateKey())) {
			DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
			// The refresh is cancelled when no dimension is set, when no query has run yet, or
			// when the dimension changed after the last query. For example, a query with dimension
			// 100 caches "100", and a later scheme with dimension 200 makes the refresh ask for a
			// new query.
			if (dimension == null || dimension.getPkValue() == null || getPageCache().get(KEY_QUERY_DIMENSION) == null
					|| !getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
				e.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("信控维度发生变化，请重新查询。", "ArchiveChangeReportPlugin_20", "scmc-ccm-report", new Object[0]));
			}
		}

	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// verifyQuery has already refused empty schemes, so schema is treated as non-null here.
		DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
		DynamicObject dimension = schema.getDynamicObject("dimension");
		queryParam.getCustomParam().put("scheme", schema);
		queryParam.getCustomParam().put("dimension", dimension);

		// 保存查询时的信控维度
		if (dimension.getPkValue() != null) {
			// This recorded value is what beforeDoOperation later compares against.
			getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
		}

		List<QFilter> pageFs = new ArrayList<>();
		// Every query is limited to the chosen scheme, and role filters are added to the same list
		// further down.
		QFilter schemaFilter = new QFilter("scheme", "=", schema.getPkValue());
		pageFs.add(schemaFilter);

		ReportList rptList = getControl("reportlistap");
		List<AbstractReportColumn> columns = rptList.getColumns();
		// Role columns of an earlier query may belong to another dimension, so they are built anew.
		columns.removeIf(c -> c instanceof ReportColumn && ((ReportColumn) c).getFieldKey().matches("role\\d"));
		// These keys decide which role columns still need adding below.
		Set<String> columnKeys = new HashSet<>(columns.size());
		for (int i = 0; i < columns.size(); i++) {
			AbstractReportColumn column = columns.get(i);
			if (column instanceof ReportColumn) {
				String fieldKey = ((ReportColumn) column).getFieldKey();
				columnKeys.add(fieldKey);
			}
		}
		DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		List<String> roleNumbers = fieldMapper.getRoleNumbers();
		List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
		for (String roleNumber : roleNumbers) {
			String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
			// 清单字段动态添加
			DynamicObjectCollection roleCol = (DynamicObjectCollection) getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
			// The selected base data ids are passed even when the list is empty, under the role's
			// field key.
			queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
			// 如果列表列中没有，则动态添加
			if (!columnKeys.contains(roleFieldKey)) {
				String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
				// A role column is created from that role's base data key and captioned with the
				// role's display name from the dimension.
				ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
				baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
				dimensionColumns.add(baseDataColumn);
			}

			// 页面其他查询字段，需要放到filter进行查询
			DynamicObjectCollection roleCollection = (DynamicObjectCollection) getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
			// A role with no selected values adds no "in" filter, so it does not narrow the
			// result.
			if (roleCollection.size() > 0) {
				List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
				QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
				queryParam.getCustomParam().put(fieldMapper.getRoleFieldKey(roleNumber), pkIds);
				pageFs.add(roleFilter);
			}
		}
		// setQFilters replaces the query filters with the scheme filter plus the role filters.
		queryParam.getFilter().setQFilters(pageFs);
		// 初始化报表设定字段
		columns.addAll(1, dimensionColumns);
	}

	/**
	 * 方案值用于初始化PROP
	 *
	 * @param scheme 信控方案
	 */
	public void afterSetModelValue(DynamicObject scheme) {
		// Nothing happens for a null scheme. Role filter values are copied from the given object,
		// while the dimension comes from the scheme already on the model.
		if (scheme != null) {
			List<String> allFilterControlKeys = getAllFilterControlKeys();
			List<String> visiableKeys = new LinkedList<>();
			// This is the same list as allFilterControlKeys, so the removals below leave only the
			// role keys that this dimension does not use.
			List<String> unvisiableKeys = allFilterControlKeys;
			// 获取方案表单
			DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
			if (schema == null) {
				return;
			}
			// 获取信控维度
			DynamicObject dimension = schema.getDynamicObject("dimension");
			// The model's scheme is written back onto itself before "dimensionid" is cached for
			// getEntityType.
			getModel().setValue(KEY_SCHEMA_S, schema);
			getPageCache().put("dimensionid", dimension.getString("id"));
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			List<String> roleNumbers = mapper.getRoleNumbers();

			for (String roleNumer : roleNumbers) {
				String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
				String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
				visiableKeys.add(roleFilterKey);
				unvisiableKeys.remove(roleFilterKey);
				// 获取抬头别名
				LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
				FieldEdit control = getControl(roleFilterKey);
				control.setCaption(roleDisplayName);
				((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);

				// 获取方案
				if (scheme.get(roleFilterKey) != null && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
					MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
					if (roleValueCol != null && roleValueCol.size() > 0) {
						// A set keeps duplicate base data ids from being loaded twice.
						Set<Object> roleValueIDs = new HashSet<Object>(roleValueCol.size());
						for (DynamicObject roDo : roleValueCol) {
							if (roDo != null && roDo.get("fbasedataid") != null) {
								roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
							}
						}
						// Full base data objects are loaded from cache by the role's base data
						// key, and the loaded values fill a new collection.
						Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
						MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
						for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
							newRoleMulBDDoCol.add(loadRoleDo);
						}
						// If none of the ids load, the field is cleared rather than set to an
						// empty collection.
						if (newRoleMulBDDoCol != null && newRoleMulBDDoCol.size() >= 1)
							getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
						else
							getModel().setValue(roleFilterKey, null);
					} else {
						getModel().setValue(roleFilterKey, null);
					}
				} else {
					getModel().setValue(roleFilterKey, null);
				}

			}
			// Role filters in the dimension are shown, and every other "role" filter is hidden.
			if (!visiableKeys.isEmpty()) {
				getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[] {}));
			}
			if (!unvisiableKeys.isEmpty()) {
				getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[] {}));
			}
		}

	}

	/**
	 * 获取当前Model的方案对应的信控维度
	 *
	 * @return 信控维度字段映射
	 */
	private DimensionEntryFieldMapper getMapper() {
		// Assumes a scheme with a dimension is set; beforeF7Select calls this only after checking
		// the scheme is not empty.
		DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
		DynamicObject dimension = scheme.getDynamicObject("dimension");
		return new DimensionEntryFieldMapper(dimension.getPkValue());
	}

	/**
	 * 获取所有信控维度的筛选字段
	 * 
	 * @return 筛选字段标识
	 */
	private List<String> getAllFilterControlKeys() {
		List<String> filterControlKeys = new LinkedList<>();
		// The keys come from the model's current entity type, so they are whatever multi-base-data
		// properties there have names starting with "role".
		MainEntityType dataEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
				filterControlKeys.add(prop.getName());
			}
		}
		return filterControlKeys;
	}

	/**
	 * 填充下拉对比项选择
	 *
	 * @param comboCol 哪一列
	 */
	private void fillComboItem(String comboCol, ColFilter filter) {
		// The big-table column settings are loaded by the report entity name.
		ReportConf conf = ReportDataHandle.loadReportConf(getModel().getDataEntityType().getName());
		// 获取当前信控方案
		DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
		// Without a scheme or dimension the combo keeps its existing items.
		if (schema == null) {
			return;
		}
		DynamicObject dimension = schema.getDynamicObject("dimension");
		if (dimension == null) {
			return;
		}
		DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		List<ComboItem> combos = new ArrayList<>(16);
		List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
		for (BigTableColConf colConf : bigTableColConfs) {
			if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
				// Role columns are renamed to the dimension's display name on the loaded settings
				// before the filter is applied, so the combo shows those names.
				colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
			}
			// The caller's filter decides membership; the showkeycols handler keeps only columns
			// that are currently shown.
			if (filter.filter(colConf)) {
				combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
			}
		}
		ComboEdit item = getView().getControl(comboCol);
		item.setComboItems(combos);
	}

	/**
	 * 信控方案变化
	 */
	private void schemeChange() {
		IDataModel model = getModel();
		IFormView view = getView();
		// 初始化默认清空
		model.setValue(KEY_DIMENSION_S, null);
		model.setValue(KEY_ORGFUNC_S, null);
		model.setValue(KEY_CURRENCY_S, null);

		DynamicObject schema = (DynamicObject) model.getValue(KEY_SCHEMA_S);
		DynamicObject dimension = null;
		DynamicObject checkType = null;
		if (schema != null) {
			dimension = schema.getDynamicObject("dimension");
			checkType = schema.getDynamicObject("checktype");
		}

		// 清空所有的动态属性的值
		List<String> allFilterControlKeys = getAllFilterControlKeys();
		for (String key : allFilterControlKeys) {
			// Every role filter is cleared, including roles the new dimension does not use.
			getModel().setValue(key, null);
		}

		List<String> visiableKeys = new LinkedList<>();
		List<String> unvisiableKeys = allFilterControlKeys;
		List<String> roleNumbers = new ArrayList<>();
		List<ComboItem> combos = new ArrayList<>(16);

		// 更改过滤条件，去掉维度字段和isover
		FilterGrid filterGrid = getView().getControl("commonfs");
		// Columns whose field name starts with "role", and the "isover" column, are removed from
		// the common filter grid before the view is refreshed.
		List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns().stream()
				.filter(d -> !((String) d.get("fieldName")).startsWith("role") && !((String) d.get("fieldName")).equals("isover"))
				.collect(Collectors.toList());
		filterGrid.setFilterColumns(baseFilterColumns);
		getView().updateView("commonfs");

		if (dimension != null) {
			// The dimension id is cached for getEntityType, and it is removed in the else branch
			// so a scheme without a dimension keeps the original metadata.
			getPageCache().put("dimensionid", dimension.getString("id"));
			// 赋值信控维度
			model.setValue(KEY_DIMENSION_S, schema.get("dimension"));
			// 赋值监控组织
			model.setValue(KEY_ORGFUNC_S, schema.get("orgfunc"));
			// 赋值币别
			model.setValue(KEY_CURRENCY_S, schema.get("currency"));
			// 获取信控维度中动态字段
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			roleNumbers = mapper.getRoleNumbers();

			for (String roleNumer : roleNumbers) {
				String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
				visiableKeys.add(roleFilterKey);
				unvisiableKeys.remove(roleFilterKey);
				// 获取抬头别名
				LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
				FieldEdit control = getControl(roleFilterKey);
				control.setCaption(roleDisplayName);
				((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
				// Each role of the dimension becomes a display-column option, captioned with its
				// role name and keyed by its role field key.
				combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
				getModel().setValue(roleFilterKey, null);
			}
		} else {
			getPageCache().remove("dimensionid");
		}
		// The fixed display-column options follow the role options, in this order.
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("信控方案", "ArchiveChangeReportPlugin_1", "scmc-ccm-report", new Object[0]))
				, "scheme"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("变更单编号", "ArchiveChangeReportPlugin_2", "scmc-ccm-report", new Object[0])) , "billno"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("原信用等级", "ArchiveChangeReportPlugin_3", "scmc-ccm-report", new Object[0])) , "gradebefore"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("新信用等级", "ArchiveChangeReportPlugin_4", "scmc-ccm-report", new Object[0])) , "grade"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("币种", "ArchiveChangeReportPlugin_5", "scmc-ccm-report", new Object[0])), "currency"));

		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("原生效日期", "ArchiveChangeReportPlugin_6", "scmc-ccm-report", new Object[0])) , "begindatebefore"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("原失效日期", "ArchiveChangeReportPlugin_7", "scmc-ccm-report", new Object[0])) , "enddatebefore"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("新生效日期", "ArchiveChangeReportPlugin_8", "scmc-ccm-report", new Object[0])) , "begindate"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("新失效日期", "ArchiveChangeReportPlugin_9", "scmc-ccm-report", new Object[0])) , "enddate"));

		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("变更人", "ArchiveChangeReportPlugin_10", "scmc-ccm-report", new Object[0])) , "changeperson"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("变更日期", "ArchiveChangeReportPlugin_11", "scmc-ccm-report", new Object[0])) , "changedate"));
		combos.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("变更原因", "ArchiveChangeReportPlugin_12", "scmc-ccm-report", new Object[0])) , "remark"));

		// The scheme's check type number chooses the quantity columns; an unmatched number leaves
		// the quantity combo empty and its value an empty string.
		if (checkType != null) {
			String checkTypeNumber = checkType.getString("number");
			ComboEdit showqtyItem = getView().getControl("showqtycols");
			List<ComboItem> showqtyCombos = new ArrayList<>(8);
			if ("KZFW001".equals(checkTypeNumber)) {
				showqtyCombos
						.add(new ComboItem(new LocaleString(
								ResManager.loadKDString("原信用额度", "ArchiveChangeReportPlugin_13", "scmc-ccm-report", new Object[0])) , "quotabefore_amt"));
				showqtyCombos
						.add(new ComboItem(new LocaleString(
								ResManager.loadKDString("新信用额度", "ArchiveChangeReportPlugin_14", "scmc-ccm-report", new Object[0])) , "quota_amt"));
			} else if ("KZFW003".equals(checkTypeNumber)) {
				// For "KZFW003" the unit-of-measure column joins the display-column options too,
				// not the quantity combo.
				combos.add(new ComboItem(new LocaleString(
						ResManager.loadKDString("计量单位", "ArchiveChangeReportPlugin_15", "scmc-ccm-report", new Object[0])) , "measureunit_qty"));
				showqtyCombos
						.add(new ComboItem(new LocaleString(
								ResManager.loadKDString("原信用数量", "ArchiveChangeReportPlugin_16", "scmc-ccm-report", new Object[0])) , "qtybefore_qty"));
				showqtyCombos
						.add(new ComboItem(new LocaleString(
								ResManager.loadKDString("新信用数量", "ArchiveChangeReportPlugin_17", "scmc-ccm-report", new Object[0])) , "quantity_qty"));
			} else if ("KZFW002".equals(checkTypeNumber)) {
				showqtyCombos.add(new ComboItem(new LocaleString(
						ResManager.loadKDString("原信用天数", "ArchiveChangeReportPlugin_18", "scmc-ccm-report", new Object[0])) , "daybefore_day"));
				showqtyCombos
						.add(new ComboItem(new LocaleString(
								ResManager.loadKDString("新信用天数", "ArchiveChangeReportPlugin_19", "scmc-ccm-report", new Object[0])) , "day_day"));
			} else if ("KZFW006".equals(checkTypeNumber)) {
				showqtyCombos
						.add(new ComboItem(new LocaleString(
								ResManager.loadKDString("原逾期额度", "ArchiveChangeReportPlugin_21", "scmc-ccm-report", new Object[0])) , "quotabefore_overdueamt"));
				showqtyCombos
						.add(new ComboItem(new LocaleString(
								ResManager.loadKDString("新逾期额度", "ArchiveChangeReportPlugin_22", "scmc-ccm-report", new Object[0])) , "quota_overdueamt"));
			}
			showqtyItem.setComboItems(showqtyCombos);
			StringBuilder selectedCols = new StringBuilder();
			// Every quantity option is pre-selected as "key," pairs, for example
			// "quotabefore_amt,quota_amt,".
			showqtyCombos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
			model.setValue("showqtycols", selectedCols);
		}

		// Role filters in use are shown, and the rest are hidden.
		if (!visiableKeys.isEmpty()) {
			view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[] {}));
		}
		if (!unvisiableKeys.isEmpty()) {
			view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[] {}));
		}
		ComboEdit item = getView().getControl("showkeycols");
		item.setComboItems(combos);
		// 默认选中
		StringBuilder selectedCols = new StringBuilder();
		// All display-column options start selected, in the same comma-joined form.
		combos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
		model.setValue("showkeycols", selectedCols);

		ComboEdit sumkeycols = getView().getControl("sumkeycols");
		// The sum combo gets the full option list, and the showkeycols handler later narrows it to
		// the shown columns.
		sumkeycols.setComboItems(combos);
	}

	/**
	 * Single-method test on a column setting, passed to fillComboItem as a lambda.
	 */
	private interface ColFilter {
		boolean filter(BigTableColConf colConf);
	}

}
