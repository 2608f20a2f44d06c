/*
 * Drives the filter form of an overdue report, where the chosen credit control dimension decides
 * which role filter fields are shown, what they are called, which grouping columns can be picked
 * and which scheme and bill entity records the pickers list. Changing the dimension resets the
 * dependent fields and stores the dimension id in the page cache. getEntityType reads that cached
 * id to retarget the role properties to each role's base data type. Before a query, verifyQuery
 * checks that the schemes' bill entities map every role of the dimension. beforeQuery then packs
 * the chosen values into custom parameters and filters, rebuilds the role columns and records the
 * queried dimension, so that a later refresh is cancelled if the dimension has changed since.
 */
package kd.scmc.ccm.report.overdue;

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
import kd.bos.orm.query.QCP;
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
 * 逾期报表插件
 */
public class OverdueReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * 表单名称
     */
    private static final String KEY_OVERDUE = "ccm_overdue_new_rpt";
    // 信控维度标识
    private static final String KEY_DIMENSION_S = "dimension_s";

    /**
     * Page cache key for the id, as a string, of the dimension used by the last query. beforeQuery
     * writes it and beforeDoOperation compares it with the current dimension.
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";
    
    /**
     * Used only by verifyQuery, to load credit schemes and the configuration of a bill entity by
     * its key.
     */
    private CreditServiceFacade facade = new CreditServiceFacade();

    /**
     * 动态加载事件
     */
    @Override
    public void registerListener(EventObject e) {
        // getControl may return null for either key, so each listener is added only when its
        // control exists.
        super.registerListener(e);
        BasedataEdit schema = this.getView().getControl("schema_s");
        if (schema != null) {
            schema.addBeforeF7SelectListener(this);
        }

        BasedataEdit billMainEntity = this.getView().getControl("billmainentity_s");
        if (billMainEntity != null) {
            billMainEntity.addBeforeF7SelectListener(this);
        }

    }

    /**
     * 插件初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // 预置角色基础资料过滤条件事件
        MulBasedataEdit role0 = this.getView().getControl("role0_s");
        // These four role controls get no null check, so each must exist on the form. Their
        // pickers pass through beforeF7Select, which only applies the dimension check to them.
        role0.addBeforeF7SelectListener(this);
        MulBasedataEdit role1 = this.getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);
        MulBasedataEdit role2 = this.getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);
        MulBasedataEdit role3 = this.getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows the picker lists by the chosen dimension. With no dimension, every routed picker is
     * cancelled with a tip. Otherwise only the scheme and bill main entity pickers get extra
     * filters, and any other key, such as a role filter, opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // The cast assumes that every control routed here opens a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        if (dimension == null) {
            // 请指定信控维度。
            this.getView().showTipNotification(ResManager.loadKDString("请指定信控维度。",
                "OverdueReportPlugin_0", "scmc-ccm-report", new Object[0]));
            e.setCancel(true);
            return;
        }
        if ("schema_s".equals(name)) {
            // All three conditions are ANDed: schemes of the selected dimension, with a check type
            // number that is one of the two listed values, and in audit status.
            QFilter filter1 = new QFilter("dimension.id", QCP.equals, dimension.getPkValue());
            QFilter filter2 =
                new QFilter("checktype.number", QCP.in, new String[] {"KZFW002", "KZFW006"});
            QFilter filter3 = new QFilter("status", QCP.equals, StatusEnum.AUDIT.getValue());
            showParameter.getListFilterParameter().getQFilters()
                .add(filter1.and(filter2).and(filter3));
        } else if ("billmainentity_s".equals(name)) {
            // Collects one bill strategy id per scheme from getSchemas. That means the selected
            // schemes, or, when none are selected, every audited scheme of the dimension with one
            // of the two check type numbers.
            List<Long> billStrategyIds = new ArrayList<>();
            DynamicObject[] schemas = getSchemas();
            if (schemas != null && schemas.length > 0) {
                for (DynamicObject schema : schemas) {
                    if(schema.getDynamicObjectCollection("entry") != null && !schema.getDynamicObjectCollection("entry").isEmpty()) {
                        // Only entry row 0 of each scheme is read, and a scheme with no entry rows
                        // adds no id. The cast assumes the strategy's primary key is a Long.
                        billStrategyIds.add((Long)schema.getDynamicObjectCollection("entry").get(0).getDynamicObject("billstrategy").getPkValue());
                        
                    }
                    
                }
            }
            if (!billStrategyIds.isEmpty()) {
                QFilter billStrategyFilter = new QFilter("id", QCP.in, billStrategyIds);
                // Loads only the assingentity field of those strategies. Its primary keys, cast to
                // String, become the ids that the picker may list.
                DynamicObject[] billEntrys = BusinessDataServiceHelper.load("ccm_billstrategy",
                    "assingentity", new QFilter[] {billStrategyFilter});
                if (billEntrys != null && billEntrys.length > 0) {
                    List<String> billEntryIds = new ArrayList<>();
                    for (DynamicObject billEntry : billEntrys) {
                        DynamicObject assingEntity = billEntry.getDynamicObject("assingentity");
                        if (assingEntity != null) {
                            billEntryIds.add((String) assingEntity.getPkValue());
                        }

                    }
                    QFilter filter = new QFilter("id", QCP.in, billEntryIds);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                } else {
                    // The condition 1 != 1 never holds, so the picker shows no rows. For example,
                    // if every chosen scheme lacks entry rows, no bill entity can be picked.
                    QFilter filter = new QFilter("1", QCP.not_equals, 1);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            } else {
                QFilter filter = new QFilter("1", QCP.not_equals, 1);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }

    }

    /**
     * A new form starts with the role fields set up for whatever dimension the new data holds.
     * When it holds none, every role filter is hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.dimensionChange();
    }

    /**
     * Resets everything that depends on the dimension and rebuilds the role filters and grouping
     * combos for it. It runs for new data and on every dimension change.
     */
    private void dimensionChange() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 清空方案，币种等字段。
        model.setValue("schema_s", null);
        model.setValue("currency_s", null);
        model.setValue("billmainentity_s", null);
        model.setValue("quatoover_s", null);
        DynamicObject dimension = (DynamicObject) model.getValue(KEY_DIMENSION_S);
        // 所有角色过滤字段
        List<String> allFilterControlKeys = this.getAllFilterControlKeys();
        // Every role multi-base-data value is cleared, including ones that the new dimension will
        // hide.
        for (String key : allFilterControlKeys) {
            this.getModel().setValue(key, null);
        }
        List<String> visiableKeys = new LinkedList<String>();
        // unvisiableKeys is the same list object as allFilterControlKeys. Removing a used key from
        // it in the loop leaves only the role filters that the dimension does not use, and these
        // get hidden.
        List<String> unvisiableKeys = allFilterControlKeys;
        List<String> roleNumbers = new ArrayList<String>();
        List<ComboItem> combos = new ArrayList<ComboItem>(16);

        // 非信控维度字段分组相关列要从快速过滤栏目中剔除。
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        // Drops quick filter columns whose fieldName starts with "role" or equals "isover". The
        // casts assume fieldName is a non-null String.
        List<Map<String, Object>> baseFilterColumns =
            filterGrid.getFilterColumns().stream()
                .filter(d -> !((String) d.get("fieldName")).startsWith("role")
                    && !((String) d.get("fieldName")).equals("isover"))
                .collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        this.getView().updateView("commonfs");

        if (dimension != null) {
            // getEntityType reads this cache entry to rebuild the role properties. Removing it in
            // the else branch makes getEntityType keep the original entity type.
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            // 根据维度加载出所有组织职能字段，设置显示名称。
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            // For each role: its filter key is made visible, the control caption and the property
            // display name both get the role's display name, and a combo item keyed by the role
            // field key is added. With two roles, two filters are shown and the combos end up with
            // 2 + 5 fixed items, 7 in all.
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                LocaleString roleDisplayName =
                    mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                this.getModel().setValue(roleFilterKey, null);
            }
        } else {
            this.getPageCache().remove("dimensionid");
        }
        // 设置固定显示定义。
        combos.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("控制组织范围", "OverdueReportPlugin_1", "scmc-ccm-report", new Object[0])),
            "orgscope"));
        // The fixed grouping items follow the role items in this order: orgscope, scheme,
        // currency, entryseq, checktype.
        combos.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("信控方案", "OverdueReportPlugin_2", "scmc-ccm-report", new Object[0])),
            "scheme"));
        combos.add(new ComboItem(
            new LocaleString(ResManager.loadKDString("币种", "OverdueReportPlugin_3", "scmc-ccm-report", new Object[0])),
            "currency"));
        combos.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("分录序号", "OverdueReportPlugin_4", "scmc-ccm-report", new Object[0])),
            "entryseq"));
        combos.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("信控形式", "OverdueReportPlugin_5", "scmc-ccm-report", new Object[0])),
            "checktype"));
        // 设置字段可见性。
        if (!visiableKeys.isEmpty()) {
            // setVisible is called only with a non-empty key array.
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
        ComboEdit item = this.getView().getControl("showkeycols");
        ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
        // showkeycols gets every item and, below, a value listing all of them, each followed by a
        // comma. With no dimension the value is "orgscope,scheme,currency,entryseq,checktype,".
        item.setComboItems(combos);
        StringBuilder selectedCols = new StringBuilder();
        // 默认全显示。
        combos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
        model.setValue("showkeycols", selectedCols);
        // sumkeycols gets the same items, but its value is not reset here.
        sumkeycols.setComboItems(combos);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed property. Only the dimension, showkeycols and schema_s are
        // handled.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case KEY_DIMENSION_S: {
                // 信控维度变化。
                this.dimensionChange();
                break;
            }
            case "showkeycols": {
                IDataModel model = this.getModel();
                // The sum combo is limited to report config columns that are shown. retainAll
                // returns true only when it removed something, and only then is the value
                // rewritten as ",a,b," or null. Example: sum {a,b} and show {a,c} give sum {a},
                // written as ",a,". fillComboItem leaves the items unchanged when no dimension is
                // set.
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if (result) {
                    model.setValue("sumkeycols",
                        sumKeyCols.isEmpty() ? null : ("," + StringUtils.join(sumKeyCols, ",") + ","));
                }
                break;
            }
            case "schema_s": {
                // The bill main entity picker lists entities derived from the chosen schemes, so a
                // scheme change clears it.
                this.getModel().setValue("billmainentity_s", null);
                // 信控方案变化。
                DynamicObjectCollection schemacol =
                    (DynamicObjectCollection) this.getModel().getValue("schema_s");
                if (schemacol.size() > 0) {
                    List<Long> schemeIds = schemacol.stream()
                        .map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
                    QFilter schemeFilter = new QFilter("id", QCP.in, schemeIds);
                    boolean checkformula = true;
                    boolean checkassingday = true;
                    boolean checkassingbalance = true;
                    // Both the showqtycols items and the default value keep columns of cal type
                    // "B" whose key ends in "_amt", "_overdueday" or "_overdueamt". The default
                    // value also requires isDefShow.
                    this.fillComboItem("showqtycols", colConf -> this.showqtyFilter(colConf,
                        checkformula, checkassingday, checkassingbalance));
                    this.fillDefVals("showqtycols", colConf -> this.showqtyFilter(colConf,
                        checkformula, checkassingday, checkassingbalance));
                } else {
                    this.fillComboItem("showqtycols", colConf -> this.showqtyFilter(colConf, true, true, true));
                    this.fillDefVals("showqtycols", colConf -> this.showqtyFilter(colConf, true, true, true));
                }
                break;
            }
        }
    }

    /**
     * Returns, in property order, the names of the form entity's multi-base-data properties that
     * start with "role". Callers remove entries from it by value.
     */
    private List<String> getAllFilterControlKeys() {
        List<String> filterControlKeys = new LinkedList<String>();
        MainEntityType dataEntityType = getModel().getDataEntityType();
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
     * Loads the report config by the form entity name. Returns without touching the combo when no
     * dimension is set.
     */
    private void fillComboItem(String comboCol, ColFilter filter) {
        ReportConf conf =
            ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        if (dimension == null) {
            return;
        }
        DimensionEntryFieldMapper fieldMapper =
            new DimensionEntryFieldMapper(dimension.getPkValue());
        List<ComboItem> combos = new ArrayList<ComboItem>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            // Columns that are role fields of the dimension get their colName overwritten on the
            // config object with the role's display name before the filter runs.
            if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
                // 获取真实的名称。
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
            if (filter.filter(colConf)) {
                combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
        ComboEdit item = this.getView().getControl(comboCol);
        item.setComboItems(combos);
    }
    /**
     * Predicate over report column configs. fillComboItem and fillDefVals take it as a lambda.
     */
    private interface ColFilter {
        boolean filter(BigTableColConf colConf);
    }
    
    /**
     * True only for cal type "B" and a key ending in a suffix whose flag is set. Example:
     * "x_overdueday" with only checkformula and checkassingbalance true gives false, since "_amt"
     * and "_overdueamt" do not match it. "x_overdueamt" does not end in "_amt" either, so each
     * suffix picks its own columns.
     */
    private boolean showqtyFilter(BigTableColConf colConf, boolean checkformula,
        boolean checkassingday, boolean checkassingbalance) {
        boolean filter = "B".equals(colConf.getCalType());
        boolean andFilter = false;
        if(checkformula) {
            andFilter = andFilter || (colConf.getCol().endsWith("_amt"));
        }
        if(checkassingday) {
            andFilter = andFilter || (colConf.getCol().endsWith("_overdueday"));
        }
        if(checkassingbalance) {
            andFilter = andFilter || colConf.getCol().endsWith("_overdueamt");
        }
        return filter && andFilter;
    }
    
    /**
     * Writes a comma-joined list of the matching default-shown column keys, with no leading or
     * trailing comma, for example "a_amt,b_overdueamt". It writes an empty string when none match.
     * Unlike fillComboItem, it does not check the dimension.
     */
    private void fillDefVals(String comboCol, ColFilter filter) {
        ReportConf conf =
            ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        StringBuilder selectedCols = new StringBuilder();
        int i = 0;
        for (BigTableColConf colConf : bigTableColConfs) {
            if (filter.filter(colConf) && colConf.isDefShow()) {
                if (i > 0) {
                    selectedCols.append(',');
                }
                selectedCols.append(colConf.getCol());
                i++;
            }
        }
        getModel().setValue(comboCol, selectedCols.toString());
    }

    /**
     * Loads the selected schemes by id. When none are selected it loads the dimension's schemes
     * with one of the two check type numbers, so in that case a dimension must be set. Both paths
     * also require audit status and load only the id, currency and entry bill strategy.
     */
    private DynamicObject[] getSchemas() {
        QFilter schemaFilter;
        DynamicObjectCollection schemaCollection =
            (DynamicObjectCollection) this.getModel().getValue("schema_s");
        if (schemaCollection == null || schemaCollection.isEmpty()) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
            QFilter filter1 = new QFilter("dimension", QCP.equals, dimension.getPkValue());
            QFilter filter2 =
                new QFilter("checktype.number", QCP.in, new String[] {"KZFW002", "KZFW006"});
            schemaFilter = filter1.and(filter2);
        } else {
            List<Long> schemaIds = schemaCollection.stream()
                .map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
            schemaFilter = new QFilter("id", QCP.in, schemaIds);
        }
        QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.AUDIT.getValue());
        return BusinessDataServiceHelper.load("ccm_scheme",
            "id,currency,entry.billstrategy", new QFilter[] {schemaFilter, statusFilter});
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // Without a cached dimension id, the original entity type is kept. Otherwise a clone is
        // changed, so the original metadata object is left as it was.
        MainEntityType originalEntityType = e.getOriginalEntityType();
        String dimensionIdStr = getPageCache().get("dimensionid");
        if (StringUtils.isBlank(dimensionIdStr)) {
            return;
        }
        MainEntityType newEntityType = null;
        try {
            newEntityType = (MainEntityType)originalEntityType.clone();
        } catch (CloneNotSupportedException e1) {
            // A CloneNotSupportedException is rethrown unchecked, which stops the entity type from
            // being built.
            throw new RuntimeException(e1);
        }
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        // 根据维度加载出所有组织职能字段，设置动态属性的真实类型与显示名称。
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        for(String roleNumber:roleNumbers) {
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
            // Roles whose base data key is bd_customer keep the property as declared. For the
            // others, both the multi-base-data property and its inner fbasedataid property point
            // to the role's base data. The inner property gets that entity's sub type built from
            // an empty field list, and fbasedataid_id as its reference id property.
            if(!"bd_customer".equals(baseDataKey)) {
                MulBasedataProp prop = (MulBasedataProp)newEntityType.getProperty(roleFilterKey);
                prop.setBaseEntityId(baseDataKey);
                BasedataProp bPropMul = ((BasedataProp)prop.getItemType().getProperties().get("fbasedataid"));
                bPropMul.setBaseEntityId(baseDataKey);
                MainEntityType newDT = EntityMetadataCache.getDataEntityType(baseDataKey);
                EntityType newSimpleDT = newDT.getSubEntityType(new ArrayList<>(0));
                bPropMul.setComplexType(newSimpleDT);
                IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
                bPropMul.setRefIdProp(refProp);
                bPropMul.setRefIdPropName(refProp.getName());
            }
            
            LocaleString roleDisplayName =
                dimensionEntryFieldMapper.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));
            // The display name is set on the property of the view's current control, not on the
            // cloned type.
            FieldEdit control = this.getControl(roleFilterKey);
            ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
        }
        
        // The clone is returned whenever a dimension id is cached, even when no role was
        // retargeted.
        e.setNewEntityType(newEntityType);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A query runs only if the dimension is present both in the filter and in the model.
        // Otherwise a tip is shown and false is returned.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getString(KEY_DIMENSION_S) != null
            && getModel().getValue(KEY_DIMENSION_S) != null) {
            // 获取信控维度
            DynamicObject dimensionObject = (DynamicObject)getModel().getValue(KEY_DIMENSION_S);

            // 获取维度信息
            DimensionReader dimensionReader = new DimensionReader();
            // The dimension's roles are the role types that every checked bill entity must map.
            Dimension dimension = dimensionReader.getDimension((Long)dimensionObject.getPkValue());

            // 获取信控方案信息
            DynamicObject[] schemes = this.getSchemas();
            if (schemes != null && schemes.length > 0) {
                for (DynamicObject schemeObject : schemes) {
                    CreditScheme scheme = facade.getScheme((Long)schemeObject.getPkValue());
                    // 逾期天数或逾期金额类型的方案需校验角色字段映射
                    String quotaType = scheme.getQuotaType().getQuotaType();
                    // Only schemes of quota type "days" or "overdueamt" that have bill strategies
                    // are checked.
                    if (("days".equals(quotaType) || "overdueamt".equals(quotaType))
                        && scheme.getBillStrategies() != null
                        && !scheme.getBillStrategies().isEmpty()) {
                        // Only the first bill strategy's assign entity is checked.
                        BillStrategy billStrategy = scheme.getBillStrategies().get(0);
                        String assingEntityKey = billStrategy.getAssingEntityKey();
                        EntityConfig entityConfig = facade.getConfig(assingEntityKey);
                        List<Role> roles = dimension.getRoles();
                        for (Role role : roles) {
                            String roleType = role.getRoleType();
                            // The first role with no mapped field stops the query. The tip fills
                            // %1$s with the entity's display name and %2$s with the role name.
                            Field roleField = entityConfig.getRoleField(roleType);
                            if (roleField == null) {
                                String entityKey = entityConfig.getEntityKey();
                                MainEntityType dataEntityType =
                                    MetadataServiceHelper.getDataEntityType(entityKey);
                                String entityDisplayName =
                                    dataEntityType.getDisplayName().getLocaleValue();
                                String messageTemplate =
                                    ResManager.loadKDString("逾期单据“%1$s”没有配置“%2$s”维度的字段映射，请前往“单据注册”界面进行配置。",
                                        "AnalyseSumReportPlugin_5", "scmc-ccm-report", new Object[0]);
                                this.getView().showTipNotification(String.format(messageTemplate,
                                    entityDisplayName, role.getRoleName()));
                                return false;
                            }
                        }
                    }
                }
            }
            // The base check runs only when every scheme passed.
            return super.verifyQuery(queryParam);
        } else {
            // 请指定信控维度。
            this.getView()
                .showTipNotification(ResManager.loadKDString("请指定信控维度。",
                    "OverdueReportPlugin_0", "scmc-ccm-report", new Object[0]));
            return false;
        }
    }

    /**
     * 操作校验 校验维度是否有变化
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        // Only the refresh operation is checked. It is cancelled when there is no dimension, no
        // recorded query, or a different recorded id. Example: a query with dimension 100 caches
        // "100"; switching to 200 compares "100" with "200" and cancels.
        if ("refresh".equals(op.getOperateKey())) {
            DynamicObject dimension = (DynamicObject)getModel().getValue(KEY_DIMENSION_S);
            if (dimension == null || dimension.getPkValue() == null || getPageCache().get(KEY_QUERY_DIMENSION) == null
                || !getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
                e.setCancel(true);
                // 信控维度发生变化，请重新查询。
                this.getView()
                    .showTipNotification(ResManager.loadKDString("信控维度发生变化，请重新查询。",
                        "OverdueReportPlugin_6", "scmc-ccm-report", new Object[0]));
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 获取查询过滤条件
        DynamicObject dimension = (DynamicObject)this.getModel().getValue(KEY_DIMENSION_S);
        ReportList rptList = this.getControl("reportlistap");
        // 记录本次查询的维度，供刷新时校验
        if(dimension.getPkValue() != null) {
            // Ids are stored with toString, so the refresh check compares them as strings.
            this.getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
        }
        
        // 添加高级过滤条件
        DynamicObjectCollection schemacol =
            (DynamicObjectCollection)this.getModel().getValue("schema_s");
        DynamicObjectCollection currency =
                (DynamicObjectCollection)this.getModel().getValue("currency_s");
        // Custom parameters carry the raw choices: the dimension object, the quatoover value, the
        // scheme and currency collections and the common filter.
        queryParam.getCustomParam().put("dimension", dimension);
        queryParam.getCustomParam().put("quatoover", this.getModel().getValue("quatoover_s"));
        queryParam.getCustomParam().put("scheme", schemacol);
        queryParam.getCustomParam().put("currency", currency);
        queryParam.getCustomParam().put("commonFilter",queryParam.getFilter().getCommFilter("ccm_analyse_sum_repo"));
        DynamicObjectCollection billMainEntitys =
            (DynamicObjectCollection)this.getModel().getValue("billmainentity_s");
        // Chosen bill main entity ids as strings. The set collapses duplicates, and it stays empty
        // when none are chosen.
        Set<String> billEntity = new HashSet<>(8);
        for(DynamicObject billMainEntity:billMainEntitys) {
            billEntity.add(billMainEntity.getString("fbasedataid.id"));
        }
        queryParam.getCustomParam().put("billMainEntity", billEntity);
        // Captured once per query and passed on as a parameter.
        Date today = new Date();
        queryParam.getCustomParam().put("today", today);
        List<QFilter> pageFs = new ArrayList<>();
        // pageFs replaces the filter's QFilters after every condition below is added.
        QFilter dimensionFilter = new QFilter("dimension_s", "=", dimension.getPkValue()); 
        pageFs.add(dimensionFilter);
        // Without chosen schemes, the condition matches getSchemas' fallback: one of the two check
        // type numbers and audit status, through the scheme reference.
        if(schemacol.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme", "in", schemacol.stream()
                .map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(schemeFilter);
        } else {
            QFilter schemeFilter = new QFilter("scheme.checktype.number", QCP.in,
                new String[] {"KZFW002", "KZFW006"});
            schemeFilter = schemeFilter.and(
                new QFilter("scheme.status", QCP.equals, StatusEnum.AUDIT.getValue()));
            pageFs.add(schemeFilter);
        }
        
        // A currency condition is added only when at least one currency is chosen.
        if(currency != null && currency.size() > 0) {
            QFilter currencyFilter = new QFilter("currency", "in", currency.stream().map(d -> d.getLong("fbasedataid.id"))
                .collect(Collectors.toList()));
            pageFs.add(currencyFilter);
        }
        
        // The report list's column list is changed in place.
        List<AbstractReportColumn> columns = rptList.getColumns();
        // Role columns of an earlier query may belong to another dimension, so they are built anew.
        columns.removeIf(c -> c instanceof ReportColumn && ((ReportColumn) c).getFieldKey().matches("role\\d"));
        // Keys of the remaining plain columns, used so that existing role columns are not added
        // again.
        Set<String> columnKeys = new HashSet<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn)column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }
        List<QFilter> roleFilterList = new ArrayList<QFilter>();
        // 添加分组字段。
        DimensionEntryFieldMapper fieldMapper =
            new DimensionEntryFieldMapper(dimension.getPkValue());
        // Each role adds its chosen ids under its role field key, possibly as an empty list, a
        // base data column if one is missing, and a filter when values are chosen.
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            // 组织范围（预置角色）过滤值放入自定义参数。
            DynamicObjectCollection roleCol = (DynamicObjectCollection)this.getModel()
                .getValue(fieldMapper.getRoleFilterKey(roleNumber));
            queryParam.getCustomParam().put(roleFieldKey, roleCol.stream()
                .map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            // The role column is added only when no column with that key exists yet, so a
            // repeated query does not add the column twice.
            if (!columnKeys.contains(roleFieldKey)) {
                // The new column's base data type comes from the mapper for this role number, and
                // its caption is the role's display name.
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);
            }
            // 组织范围（预置角色）添加过滤条件。
            DynamicObjectCollection roleCollection = (DynamicObjectCollection)this.getModel()
                .getValue(fieldMapper.getRoleFilterKey(roleNumber));
            // Example: chosen role values with ids 5 and 7 give "roleFieldKey in [5,7]", added
            // both to pageFs and to roleFilterList.
            if (roleCollection.size() > 0) {
                List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
                QFilter roleFilter =
                    new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                pageFs.add(roleFilter);
                roleFilterList.add(roleFilter);
            }
        }
        // The role conditions are also passed separately under this parameter.
        queryParam.getCustomParam().put("roleFilterList", roleFilterList);
        queryParam.getFilter().setQFilters(pageFs);
        // 添加列字段。
        columns.addAll(1, dimensionColumns);
    }

    /**
     * Adds one rule to the given list and keeps the existing ones: the isover column is drawn in
     * the foreground color #FD6C6A when isover equals '1'.
     */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("isover");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setCondition("isover = '1'");
        cellStyleRules.add(cellStyleRule);
    }

    /**
     * Restores the form from a saved scheme. It sets the dimension and its cached id, rebuilds the
     * role controls, reloads the saved role values and narrows the sum columns. Without a saved
     * dimension it only clears the dimension.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        if (null != scheme) {
            List<String> allFilterControlKeys = this.getAllFilterControlKeys();

            List<String> visiableKeys = new LinkedList<String>();
            // As in dimensionChange, this list is the same object as allFilterControlKeys, so it
            // ends up holding only the role filters the dimension does not use.
            List<String> unvisiableKeys = allFilterControlKeys;

            List<ComboItem> combos = new ArrayList<ComboItem>(16);
            DynamicObject dimension = scheme.getDynamicObject(KEY_DIMENSION_S);
            this.getModel().setValue(KEY_DIMENSION_S, dimension);
            if (dimension == null) {
                return;
            }
            // Cached so that getEntityType retargets the role properties for the restored
            // dimension.
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            List<String> roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                // 获取角色对应的基础资料类型
                String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                LocaleString roleDisplayName =
                    mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                //设置值
                if(scheme.get(roleFilterKey) != null && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection)scheme.get(roleFilterKey);
                    if(roleValueCol != null && roleValueCol.size() > 0) {
                        // The ids of each row's fbasedataid are gathered into a set, skipping null
                        // rows. Saved ids 3, 3 and 9 give {3, 9}, so at most two objects are
                        // loaded.
                        Set<Object> roleValueIDs = new HashSet<Object>(roleValueCol.size());
                        for(DynamicObject roDo:roleValueCol) {
                            if(roDo != null && roDo.get("fbasedataid") != null) {
                                roleValueIDs.add(((DynamicObject)roDo.get("fbasedataid")).getPkValue());
                            }
                        }
                        
                        Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
                        MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                        for(DynamicObject loadRoleDo:loadRoleDoMap.values()) {
                            newRoleMulBDDoCol.add(loadRoleDo);
                        }
                        // If the cache returns no objects, the field is cleared instead of being
                        // set to an empty collection.
                        if(newRoleMulBDDoCol == null || newRoleMulBDDoCol.size() < 1) {
                            getModel().setValue(roleFilterKey, null);
                        }else {
                            getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
                        }
                        
                    }else {
                        getModel().setValue(roleFilterKey, null);
                    }
                }else {
                    getModel().setValue(roleFilterKey, null);
                }
            }
            // setVisible is called only for non-empty key lists.
            if (!visiableKeys.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
            }
            if (!unvisiableKeys.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
            }
            // 设置固定显示的字段。
            combos.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("控制组织范围", "OverdueReportPlugin_1", "scmc-ccm-report", new Object[0])),
                "orgscope"));
            combos.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("信控方案", "OverdueReportPlugin_2", "scmc-ccm-report", new Object[0])),
                "scheme"));
            combos.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("币种", "OverdueReportPlugin_3", "scmc-ccm-report", new Object[0])),
                "currency"));
            combos.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("分录序号", "OverdueReportPlugin_4", "scmc-ccm-report", new Object[0])),
                "entryseq"));
            combos.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("信控形式", "OverdueReportPlugin_5", "scmc-ccm-report", new Object[0])),
                "checktype"));
    
            // Unlike dimensionChange, the showkeycols value is not reset here, so the saved
            // selection is kept.
            ComboEdit item = this.getView().getControl("showkeycols");
            item.setComboItems(combos);
    
            ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
            sumkeycols.setComboItems(combos);
            // 汇总列下拉项限定为已显示的分组列。
            Set<String> showKeyCols = ReportUtil.parseCombColVal(this.getModel(), "showkeycols");
            // Because a dimension is known at this point, fillComboItem replaces the items set
            // above with report config columns that appear in showkeycols.
            fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));
        }
    }
 

}
