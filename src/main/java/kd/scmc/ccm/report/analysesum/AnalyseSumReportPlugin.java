/*
 * Drives the filter panel of a credit-limit ledger summary report whose columns and role filters
 * change with the selected credit-control dimension. Choosing a dimension (dimensionChange, or
 * afterSetModelValue when a saved object is applied) clears the dependent filters, shows only the
 * role filter fields that dimension uses, renames them, fills the display and grouping combos, and
 * stores the dimension id in the page cache under "dimensionid". getEntityType reads that cache
 * entry to rebuild the in-memory model so each role filter points at the right base data.
 * verifyQuery checks the dimension and its bill mappings, and beforeQuery turns the panel into
 * QFilters, custom parameters and role columns. beforeQuery also records the queried dimension,
 * which beforeDoOperation compares against before allowing a refresh.
 */
package kd.scmc.ccm.report.analysesum;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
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
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.enums.StatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 限额台账汇总分析表
 *
 */
public class AnalyseSumReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * 表单名称
     */
    private static final String KEY_ANALYSE_SUM = "ccm_analyse_sum_new_rpt";

    /**
     * 信控维度
     */
    private static final String KEY_DIMENSION_S = "dimension_s";

    /**
     * 当前查询的信控维度缓存KEY
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";

    /**
     * credit service
     */
    private CreditServiceFacade facade = new CreditServiceFacade();

    /**
     * Adds this plugin as the F7 listener of the scheme field; the null check lets the same plugin
     * run on a form that has no "schema_s" control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 信控方案监听
        BasedataEdit schema = this.getView().getControl("schema_s");
        if (schema != null) {
            schema.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Hooks the four role filter lookups, role0_s to role3_s, into beforeF7Select; unlike the
     * scheme field there is no null check, so all four controls must exist on the form.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 注册控件事件
        MulBasedataEdit role0 = this.getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);
        MulBasedataEdit role1 = this.getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);
        MulBasedataEdit role2 = this.getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);
        MulBasedataEdit role3 = this.getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The property name selects the scheme-specific list filter below; role lookups only go
        // through the dimension check.
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Every lookup handled here, for the scheme or any role field, is cancelled with a tip
        // until a dimension is chosen, because both lists depend on it.
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定信控维度。", "AnalyseSumReportPlugin_0", "scmc-ccm-report", new Object[0]));
            e.setCancel(true);
            return;
        }
        if ("schema_s".equals(name)) {
            // 信控方案过滤
            QFilter filter1 = new QFilter("dimension.id", "=", dimension.getPkValue());
            // The same three check-type numbers are used in beforeQuery when no scheme is
            // selected, so the F7 list and the query without a scheme cover the same schemes.
            QFilter filter2 = new QFilter("checktype.number", "in", new String[] {"KZFW001", "KZFW002", "KZFW006"});
            QFilter filter3 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            // The three conditions are joined with AND and appended to any filters the list
            // already carries rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(filter1.and(filter2).and(filter3));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Running the dimension switch at creation makes a new form start with role fields,
        // captions and combos that match the default dimension value, or with all role fields
        // hidden when there is none.
        dimensionChange();
    }

    /**
     * 切换维度
     */
    private void dimensionChange() {
        // Resets the panel for the currently selected dimension; it reads only the model and the
        // dimension's field mapper, and rewrites the page cache entry that getEntityType depends
        // on.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 清空已选的信控方案，币种和逾期阈值设置
        model.setValue("schema_s", null);
        model.setValue("currency_s", null);
        model.setValue("quatoover_s", null);
        // 获取信控维度
        DynamicObject dimension = (DynamicObject) model.getValue("dimension_s");
        // 所有分录字段的维度过滤字段
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        // 切换维度后，清空所有分录字段
        for (String key : allFilterControlKeys) {
            // Every multi-basedata property whose name starts with "role" is emptied, including
            // ones the new dimension will hide, so stale ids never reach beforeQuery.
            this.getModel().setValue(key, null);
        }
        // 需要显示的分录字段过滤字段
        List<String> visiableKeys = new LinkedList<>();
        // 需要隐藏的分录字段过滤字段
        List<String> unvisiableKeys = allFilterControlKeys;
        // 维度字段编码
        List<String> roleNumbers = new ArrayList<>();
        // 显示组合下拉框集合
        List<ComboItem> combos = new ArrayList<>(16);
        // 过滤面板中，先清空之前的角色过滤条件
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        // Role columns and the "isover" column are dropped from the common filter grid; each
        // column map must carry a String "fieldName", or the cast and call fail. The grid is then
        // set and refreshed so the removal shows at once.
        List<Map<String, Object>> baseFilterColumns =
            filterGrid.getFilterColumns().stream()
                .filter(d -> !((String) d.get("fieldName")).startsWith("role")
                    && !((String) d.get("fieldName")).equals("isover"))
                .collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        this.getView().updateView("commonfs");
        // 遍历获取信控维度字段
        if (dimension != null) {
            // 保存信控维度ID到缓存
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            // Storing the id here is what makes getEntityType rebuild the model for this
            // dimension; the else branch removes it so the original entity type is used when no
            // dimension is chosen.
            DimensionEntryFieldMapper mapper =
                new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                // unvisiableKeys is the same list object as allFilterControlKeys, so this removal
                // also shrinks that list. For example, with role0_s to role3_s on the entity and a
                // mapper returning filter keys role0_s and role1_s, those two are shown and
                // role2_s and role3_s are hidden.
                unvisiableKeys.remove(roleFilterKey);
                // 修改维度字段名称
                LocaleString roleDisplayName =
                    mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                // The caption is set on the control and the display name on its property, so the
                // panel label and the model property both carry the role's name.
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                // 更新所显字段
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                getModel().setValue(roleFilterKey, null);
            }
        } else {
            this.getPageCache().remove("dimensionid");
        }
        // 更新组合下拉框集合,添加固定显示字段
        combos.add(new ComboItem(
            new LocaleString(ResManager.loadKDString("控制组织范围", "AnalyseSumReportPlugin_1", "scmc-ccm-report", new Object[0])), "orgscope"));
        // After the role entries, the fixed entries orgscope, scheme, currency and checktype
        // follow; with no dimension these four are the whole list.
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "AnalyseSumReportPlugin_2", "scmc-ccm-report", new Object[0])), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币种", "AnalyseSumReportPlugin_3", "scmc-ccm-report", new Object[0])), "currency"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控形式", "AnalyseSumReportPlugin_6", "scmc-ccm-report", new Object[0])),
            "checktype"));
        // 更新分录字段可见性
        if (!visiableKeys.isEmpty()) {
            // setVisible is called only for non-empty key sets.
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
        // 设置汇总显示字段
        ComboEdit item = this.getView().getControl("showkeycols");
        ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
        // Every combo entry is selected for display, joined with a trailing comma. For example,
        // role keys r0 and r1 give "r0,r1,orgscope,scheme,currency,checktype,".
        item.setComboItems(combos);
        StringBuilder selectedCols = new StringBuilder();
        combos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
        this.getModel().setValue("showkeycols", selectedCols);
        // 填充维度字段到汇总分组字段
        sumkeycols.setComboItems(combos);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case KEY_DIMENSION_S:
                // Any change of the dimension field resets the panel through the same path used at
                // creation.
                dimensionChange();
                break;
            case "showkeycols":
                IDataModel model = getModel();
                // Both combo values are parsed into sets so the grouping selection can be
                // intersected with the display selection.
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                // Grouping options are rebuilt from the report configuration and limited to
                // columns currently chosen for display, so no one can group by a hidden column.
                fillComboItem("sumkeycols", colConf -> {
                    return showKeyCols.contains(colConf.getCol());
                });
                // retainAll returns true only when something was removed, and only then is the
                // value rewritten, with leading and trailing commas or null when empty. For
                // example, grouping {orgscope, currency} with display {orgscope, scheme} leaves
                // ",orgscope,".
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if (result) {
                    model.setValue("sumkeycols",
                        sumKeyCols.isEmpty() ? null : "," + StringUtils.join(sumKeyCols, ",") + ",");
                }
                break;
            case "schema_s":
                DynamicObjectCollection schemacol = (DynamicObjectCollection) this.getModel().getValue("schema_s");
                // The quantity-column combo is refilled whenever the scheme selection changes,
                // both when schemes are selected and when the selection is empty.
                if (schemacol.size() > 0) {
                    List<Long> schemeIds = schemacol.stream().map(d -> d.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                    QFilter schemaFilter = new QFilter("id", "in", schemeIds);
                    boolean checkformula = true;
                    boolean checkassingday = true;
                    boolean checkassingbalance = true;

                    // The options and their default selection come from the same predicate, so
                    // every default value is also an offered option.
                    fillComboItem("showqtycols",
                        (colConf) -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
                    fillDefVals("showqtycols",
                        (colConf) -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
                } else {
                    fillComboItem("showqtycols",
                        (colConf) -> showqtyFilter(colConf, true, true, true));
                    fillDefVals("showqtycols",
                        (colConf) -> showqtyFilter(colConf, true, true, true));
                }
                break;
        }
    }

    /**
     * 所有分录字段的维度角色的过滤字段名集合
     *
     * @return
     */
    private List<String> getAllFilterControlKeys() {
        // Collects the names of multi-basedata properties whose names start with "role", in the
        // order the entity type lists them. A new list is built on each call, so callers may
        // remove from it freely.
        List<String> filterControlKeys = new LinkedList<>();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof MulBasedataProp) {
                if (prop.getName().startsWith("role")) {
                    filterControlKeys.add(prop.getName());
                }
            }
        }
        return filterControlKeys;
    }

    /**
     * 设置下拉值
     *
     * @param comboCol
     * @param filter
     */
    private void fillComboItem(String comboCol, ColFilter filter) {
        // Reads the column list from the report configuration registered under this entity's name;
        // without a dimension the combo is left unchanged.
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
        if (dimension == null) {
            return;
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<ComboItem> combos = new ArrayList<>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            // Columns that are role fields of the dimension take the role's display name, so combo
            // labels match the renamed filter fields.
            if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
            // Options keep the configuration order, and only those passing the filter are added.
            if (filter.filter(colConf)) {
                combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
        ComboEdit item = this.getView().getControl(comboCol);
        item.setComboItems(combos);
    }

    /**
     * Keeps a column only when its calType is "B" and its key ends with one of the enabled
     * suffixes. For example, "x_amt" with calType B passes when checkformula is true, and
     * "x_overdueday" fails when checkassingday is false.
     */
    private boolean showqtyFilter(BigTableColConf colConf, boolean checkformula, boolean checkassingday,
        boolean checkassingbalance) {
        boolean filter = "B".equals(colConf.getCalType());
        boolean andFilter = false;
        if (checkformula) {
            andFilter = andFilter || colConf.getCol().endsWith("_amt");
        }
        if (checkassingday) {
            andFilter = andFilter || colConf.getCol().endsWith("_overdueday");
        }
        if (checkassingbalance) {
            andFilter = andFilter || colConf.getCol().endsWith("_overdueamt");
        }
        return filter && andFilter;
    }

    /**
     * 填充默认值
     *
     * @param comboCol
     * @param filter
     */
    private void fillDefVals(String comboCol, ColFilter filter) {
        // Builds the default value from configured columns that pass the filter and are marked for
        // default display.
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        // 显示分组
        StringBuilder selectedCols = new StringBuilder();
        int i = 0;
        for (BigTableColConf colConf : bigTableColConfs) {
            if (filter.filter(colConf)) {
                if (colConf.isDefShow()) {
                    // i counts appended keys so commas go only between items; two matches give
                    // "a_amt,b_overdueamt" with no leading or trailing comma, and none gives "".
                    if (i > 0) {
                        selectedCols.append(',');
                    }
                    selectedCols.append(colConf.getCol());
                    i++;
                }
            }
        }
        // Writing the value replaces any previous selection in this combo.
        this.getModel().setValue(comboCol, selectedCols.toString());
    }


    /**
     * Loads the selected schemes, or all schemes under the selected dimension when none are
     * selected; both cases are limited to audited status. Only id, currency and the entry bill
     * strategies are fetched.
     */
    private DynamicObject[] getSchemas() {
        DynamicObjectCollection schemaCollection = (DynamicObjectCollection) this.getModel().getValue("schema_s");
        QFilter schemaFilter;
        if ((schemaCollection != null) && !schemaCollection.isEmpty()) {
            // 获取选中的信控方案
            List<Long> schemaIds = schemaCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
            schemaFilter = new QFilter("id", "in", schemaIds);
        } else {
            // 获取信控维度
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
            schemaFilter = new QFilter("dimension", "=", dimension.getPkValue());
        }
        // 信控方案状态
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        // 获取信控方案集合
        return BusinessDataServiceHelper.load("ccm_scheme", "id,currency,entry.billstrategy",
            new QFilter[] {schemaFilter, statusFilter});
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The framework calls this to get the model entity type; without a cached dimension id the
        // original type is kept.
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        String dimensionId = getPageCache().get("dimensionid");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(dimensionId)) {
            return;
        }
        MainEntityType newEntityType = null;
        try {
            // The original type is cloned so that repointing role properties changes only this
            // form's model, not the shared metadata.
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        // 获取信控维度
        DimensionEntryFieldMapper dimensionEntryFieldMapper =
            new DimensionEntryFieldMapper(Long.valueOf(dimensionId));
        // 获取所有右侧分录字段
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        // For each role, the field type key gives the base data form id, and the role's filter
        // property is repointed to that form unless it is the customer form.
        for (String roleNumber : roleNumbers) {
            // 获取对应类型号
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            // 获取基础资料 FormId
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            // 获取过滤字段Key
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
            // 客户类型无需替换内存模型
            if (!"bd_customer".equals(baseDataKey)) {
                // 切换内存模型中分录字段对应的基础资料FormId
                MulBasedataProp prop =
                    (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
                // Both the multi-basedata collection property and its inner "fbasedataid" base
                // data property get the new form id, so lookups and stored values use the same
                // entity.
                prop.setBaseEntityId(baseDataKey);
                BasedataProp bPropMul =
                    (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                bPropMul.setBaseEntityId(baseDataKey);

                // The item's complex type becomes a sub-entity type of the base data built from an
                // empty field list.
                MainEntityType newDT = EntityMetadataCache.getDataEntityType(baseDataKey);
                EntityType newSimpleDT = newDT.getSubEntityType(new ArrayList<>(0));
                bPropMul.setComplexType(newSimpleDT);

                // The reference id property is wired to the item's "fbasedataid_id" so the stored
                // id column stays linked to the repointed base data property.
                IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType()
                    .getProperty("fbasedataid_id");
                bPropMul.setRefIdProp(refProp);
                bPropMul.setRefIdPropName(refProp.getName());
            }
            // 修改页面显示的中文名称
            LocaleString roleDisplayName =
                dimensionEntryFieldMapper.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));
            // The role's display name is applied for customer roles as well, since this runs
            // outside the form id branch.
            FieldEdit control = getControl(roleFilterKey);
            ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
        }
        // The clone is returned even when every role is a customer role and no property was
        // changed.
        e.setNewEntityType(newEntityType);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A dimension must be present both in the query filter and in the model; otherwise a tip
        // is shown and the query is refused.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getString(KEY_DIMENSION_S) != null && this.getModel().getValue(KEY_DIMENSION_S) != null) {
            DynamicObject dimensionObject = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
            DimensionReader dimensionReader = new DimensionReader();
            Dimension dimension = dimensionReader.getDimension((Long) dimensionObject.getPkValue());
            // Schemes come from getSchemas, so with none selected every audited scheme of the
            // dimension is checked.
            DynamicObject[] schemes = getSchemas();
            if ((schemes != null) && (schemes.length > 0)) {
                for (DynamicObject schemeObject : schemes) {
                    CreditScheme scheme = facade.getScheme((Long) schemeObject.getPkValue());
                    String quotaType = scheme.getQuotaType().getQuotaType();
                    // Only schemes whose quota type is "days" or "overdueamt" need role field
                    // mappings on their assignment bill.
                    if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) {
                        List<BillStrategy> billStrategies = scheme.getBillStrategies();
                        if (billStrategies != null && !billStrategies.isEmpty()) {
                            // Only the first bill strategy's assignment entity is checked.
                            BillStrategy billStrategy = billStrategies.get(0);
                            String assingEntityKey = billStrategy.getAssingEntityKey();
                            EntityConfig entityConfig = facade.getConfig(assingEntityKey);
                            List<Role> roles = dimension.getRoles();
                            for (Role role : roles) {
                                String roleType = role.getRoleType();
                                // Every role type of the dimension needs a mapped field on that
                                // entity; the first missing one stops the query with a tip naming
                                // the entity's display name and the role name.
                                Field roleField = entityConfig.getRoleField(roleType);
                                if (roleField == null) {
                                    String entityKey = entityConfig.getEntityKey();
                                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
                                    String entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                                    String messageTemplate =
                                        ResManager.loadKDString(
                                            "逾期单据“%1$s”没有配置“%2$s”维度的字段映射，请前往“单据注册”界面进行配置。", "AnalyseSumReportPlugin_5",
                                            "scmc-ccm-report", new Object[0]);
                                    this.getView()
                                        .showTipNotification(
                                            String.format(messageTemplate, entityDisplayName, role.getRoleName()));
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            // The base check runs only after all scheme checks pass, or directly when no scheme
            // was found.
            return super.verifyQuery(queryParam);
        }
        this.getView()
            .showTipNotification(ResManager.loadKDString("请指定信控维度。", "AnalyseSumReportPlugin_4", "scmc-ccm-report", new Object[0]));
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // 刷新之前，判断是否更换了信控维度
        if ("refresh".equals(op.getOperateKey())) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
            if (dimension == null || dimension.getPkValue() == null ||
                this.getPageCache().get(KEY_QUERY_DIMENSION) == null ||
                !this.getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
                e.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("信控维度发生变化，请重新查询。", "AnalyseSumReportPlugin_7", "scmc-ccm-report", new Object[0]));
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        // 查询之前，将当前信控维度ID存入缓存
        if (dimension.getPkValue() != null) {
            this.getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
        }


        DynamicObjectCollection schemacol = (DynamicObjectCollection) this.getModel().getValue("schema_s");
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency_s");

        // These custom parameters hand the raw panel values, the common filter of
        // "ccm_analyse_sum_repo" and the current date to the query side.
        queryParam.getCustomParam().put("dimension", dimension);
        queryParam.getCustomParam().put("quatoover", this.getModel().getValue("quatoover_s"));
        queryParam.getCustomParam().put("scheme", schemacol);
        queryParam.getCustomParam().put("currency", currency);
        queryParam.getCustomParam().put("commonFilter", queryParam.getFilter().getCommFilter("ccm_analyse_sum_repo"));
        ReportList rptList = this.getControl("reportlistap");

        Date today = new Date();

        // The date is taken once per query, so every row of one query sees the same "today".
        queryParam.getCustomParam().put("today", today);
        List<QFilter> pageFs = new ArrayList<>();
        // 添加信控维度过滤
        QFilter dimensionFilter = new QFilter(KEY_DIMENSION_S, "=", dimension.getPkValue());
        pageFs.add(dimensionFilter);
        // 添加信控方案过滤
        if (schemacol.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme", "in",
                schemacol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(schemeFilter);
        }else{
            QFilter schemeFilter = new QFilter("scheme.checktype.number", "in",
                new String[] {"KZFW001", "KZFW002", "KZFW006"}).and(
                new QFilter("scheme.status", "=", StatusEnum.AUDIT.getValue()));
            pageFs.add(schemeFilter);
        }
        // 添加币种过滤
        if (currency != null && currency.size() > 0) {
            QFilter schemeFilter = new QFilter("currency", "in",
                currency.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(schemeFilter);
        }

        // 添加维度字段
        List<AbstractReportColumn> columns = rptList.getColumns();
        // Role columns of an earlier query may belong to another dimension, so they are built anew.
        columns.removeIf(c -> c instanceof ReportColumn && ((ReportColumn) c).getFieldKey().matches("role\\d"));
        // 避免重复加入
        Set<String> columnKeys = new HashSet<>(columns.size());
        // Keys of the remaining plain columns are collected so the loop below can skip roles that
        // already have a column.
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }
        // For each role, the selected ids are always put into the custom parameters under the role
        // field key, even when the list is empty.
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            DynamicObjectCollection roleCol = (DynamicObjectCollection) this.getModel()
                .getValue(fieldMapper.getRoleFilterKey(roleNumber));
            queryParam.getCustomParam().put(roleFieldKey,
                roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));

            // Role columns already on the report list are not added again.
            if (!columnKeys.contains(roleFieldKey)) {
                // Here the base data form id is looked up by role number to build a base data
                // column captioned with the role's name.
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);
            }

            // 添加到过滤条件
            DynamicObjectCollection roleCollection = (DynamicObjectCollection) this.getModel()
                .getValue(fieldMapper.getRoleFilterKey(roleNumber));
            // A role condition is added only when that role has selected values.
            if (roleCollection.size() > 0) {
                List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
                QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                pageFs.add(roleFilter);
            }
        }
        // The built list replaces the query's QFilters.
        queryParam.getFilter().setQFilters(pageFs);
        // Role columns are inserted after the first column in role order. For example, columns [A,
        // B, C] with two new roles become [A, r0, r1, B, C].
        columns.addAll(1, dimensionColumns);
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Rows whose "isover" value is '1' show that field in a fixed fore color.
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("isover");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setCondition("isover = '1'");
        cellStyleRules.add(cellStyleRule);
    }

    /**
     * 保存段落的信控维度的相关字段值
     * 
     * @param scheme
     */
    public void afterSetModelValue(DynamicObject scheme) {
        // Applies a saved object that carries "dimension_s" and role values: it sets the
        // dimension, reloads role selections and rebuilds visibility and combos. Unlike
        // dimensionChange, it clears neither scheme, currency nor quota-over, and it does nothing
        // on null.
        if (scheme != null) {
            // 所有分录字段的维度过滤字段
            List<String> allFilterControlKeys = getAllFilterControlKeys();
            // 需要显示的分录字段过滤字段
            List<String> visiableKeys = new LinkedList<>();
            // 需要隐藏的分录字段过滤字段
            List<String> unvisiableKeys = allFilterControlKeys;
            // 显示组合下拉框集合
            List<ComboItem> combos = new ArrayList<>(16);
            // 获取信控维度
            DynamicObject dimension = scheme.getDynamicObject("dimension_s");
            // Without a dimension the method returns before touching the cache, visibility or
            // combos.
            this.getModel().setValue("dimension_s", dimension);
            if (dimension == null) {
                return;
            }
            // 保存信控维度ID到缓存
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            DimensionEntryFieldMapper mapper =
                new DimensionEntryFieldMapper(dimension.getPkValue());
            List<String> roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);

                // The base data form id is used to reload the saved role values.
                String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                // 修改维度字段名称
                LocaleString roleDisplayName =
                    mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                // 更新所显字段
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));

                // Role values are restored only when the saved value is a multi-basedata
                // collection; any other value clears the field.
                if (scheme.get(roleFilterKey) != null &&
                    (scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection)) {
                    MulBasedataDynamicObjectCollection roleValueCol =
                        (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
                    if (roleValueCol != null && roleValueCol.size() > 0) {
                        // A set collapses duplicate ids, and entries without "fbasedataid" are
                        // skipped.
                        Set<Object> roleValueIDs = new HashSet<Object>(roleValueCol.size());
                        for (DynamicObject roDo : roleValueCol) {
                            if (roDo != null && roDo.get("fbasedataid") != null) {
                                Object pkValue = ((DynamicObject) roDo.get("fbasedataid")).getPkValue();
                                roleValueIDs.add(pkValue);
                            }
                        }
                        // Saved ids are reloaded from cache by form id, and a fresh collection of
                        // those objects becomes the field value; if nothing loads, the field is
                        // cleared.
                        Map<Object, DynamicObject> loadRoleDoMap =
                            BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
                        MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                        for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
                            newRoleMulBDDoCol.add(loadRoleDo);
                        }
                        if (newRoleMulBDDoCol == null || newRoleMulBDDoCol.size() < 1) {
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
            // 更新分录字段可见性
            if (!visiableKeys.isEmpty()) {
                // Visibility follows the same rule as in dimensionChange, with unvisiableKeys
                // aliasing the collected role keys.
                getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
            }
            if (!unvisiableKeys.isEmpty()) {
                getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
            }
            // 更新组合下拉框集合,添加固定显示字段
            combos.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("控制组织范围", "AnalyseSumReportPlugin_1", "scmc-ccm-report", new Object[0])), "orgscope"));
            combos.add(
                new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "AnalyseSumReportPlugin_2", "scmc-ccm-report", new Object[0])), "scheme"));
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币种", "AnalyseSumReportPlugin_3", "scmc-ccm-report", new Object[0])), "currency"));
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控形式", "AnalyseSumReportPlugin_6", "scmc-ccm-report", new Object[0])),
                "checktype"));

            // 设置汇总显示字段
            ComboEdit item = this.getView().getControl("showkeycols");
            // Both combos get the full list, then the grouping combo is narrowed to displayed
            // columns; showkeycols keeps its existing value because it is not rewritten here.
            item.setComboItems(combos);
            ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
            sumkeycols.setComboItems(combos);
            // 填充维度字段到汇总分组字段
            Set<String> showKeyCols = ReportUtil.parseCombColVal(this.getModel(), "showkeycols");
            fillComboItem("sumkeycols", colConf -> {
                return showKeyCols.contains(colConf.getCol());
            });
        }
    }

    /**
     * 统计字段过滤接口
     *
     */
    private interface ColFilter {

        /**
         * 指定哪些字段需要设置显示
         *
         * @param colConf
         * @return
         */
        boolean filter(BigTableColConf colConf);
    }


}
