/*
 * Runs the filter form and list of a credit-control analysis detail report, in which the chosen
 * scheme fixes a dimension whose roles decide which role filter fields are shown, what they are
 * called, which base data they select and which role columns and filters a query gets.
 * schemeChange resets the dependent fields, caches the dimension id under "dimensionid" and
 * rebuilds the column combo lists whenever the scheme changes or a new form is created.
 * getEntityType reads that cached id to retype the role filter properties. beforeQuery passes the
 * scheme, dimension, currency, bills, direction and selected role ids to the query and records the
 * queried dimension id, which beforeDoOperation checks before a refresh. Clicking a report row's
 * hyperlink opens the bill the row came from.
 */
package kd.scmc.ccm.report.analysedetail;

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
 * Serves as F7 listener for the scheme and role filter fields and as hyperlink listener for the
 * report list, so beforeF7Select and hyperLinkClick receive events from the controls wired in
 * registerListener and initialize.
 */
public class AnalyseDetailReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Report form key passed to the permission lookup that limits which schemes can be picked.
     */
    private static final String KEY_ANALYSE_DETAIL = "ccm_analyse_detail_new";
    private static final String KEY_SCHEMA_S = "schema_s";
    private static final String KEY_DIMENSION_S = "dimension_s";
    private static final String KEY_ORGFUNC_S = "orgfunc_s";
    private static final String KEY_CURRENCY_S = "currency_s";
    /**
     * Page cache key holding, as a string, the dimension id used by the last beforeQuery;
     * beforeDoOperation compares the current dimension against it.
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";// 记录上次查询时，信控方案中的信控维度

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The scheme F7 listener is added only when the scheme control is on the view; hyperlink
        // clicks on the report list go to hyperLinkClick.
        BasedataEdit schema = this.getView().getControl(KEY_SCHEMA_S);
        if(schema != null) {
            schema.addBeforeF7SelectListener(this);
        }
        ReportList list = this.getControl("reportlistap");
        list.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Each of the four role filter fields gets this plugin as F7 listener, so beforeF7Select
        // can limit its list by the scheme's main org.
        MulBasedataEdit role0 = this.getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);
        MulBasedataEdit role1 = this.getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);
        MulBasedataEdit role2 = this.getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);
        MulBasedataEdit role3 = this.getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the same reset as a scheme change, so a new form starts with role fields, dependent
        // fields and combo lists that match the initial scheme value, or with every role field
        // hidden when there is none.
        schemeChange();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();

        // Scheme picker: only the three listed check-type numbers, only audited schemes, and,
        // unless the user holds permission on all orgs, only schemes whose main org is among the
        // permitted orgs.
        if (KEY_SCHEMA_S.equals(name)) {
            QFilter filter1 = new QFilter("checktype.number","in",new String[]{"KZFW001","KZFW003","KZFW010"});
            HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_DETAIL, appId, "47150e89000000ac");
            if(!permOrgResult.hasAllOrgPerm()) {
                filter1.and("mainorg","in",permOrgResult.getHasPermOrgs());
            }
            QFilter filter2 = new QFilter("status","=", StatusEnum.AUDIT.getValue());
            // The combined scheme filter is added to the F7 list's existing filters rather than
            // replacing them.
            showParameter.getListFilterParameter().getQFilters().add(filter1.and(filter2));
        } else {
            // 按信控方案下的主营业务范围过滤
            Object scheme = getModel().getValue(KEY_SCHEMA_S);
            // Without a scheme there is no dimension to map roles from, so role pickers open with
            // no extra filter.
            if(ObjectUtils.isEmpty(scheme)) {
                return;
            }
            DimensionEntryFieldMapper mapper = getMapper();
            List<String> roleNumbers = mapper.getRoleNumbers();
            // The scheme must carry a main org; its id is the org whose base data control scope
            // limits the role lists.
            long orgId = ((DynamicObject) scheme).getDynamicObject("mainorg").getLong("id");
            for(String roleNumber : roleNumbers) {
                // Only the role whose filter key equals the field being opened, compared without
                // case, gets a filter; other roles are skipped.
                if (!name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
                    continue;
                }
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter(mapper.getBaseDataKey(roleNumber), orgId);
                // isEmpty also covers a null filter, in which case the list is limited by status
                // "C" alone.
                if(!ObjectUtils.isEmpty(filter)) {
                    filter.and(new QFilter("status","=", "C"));
                } else {
                    filter = new QFilter("status","=", "C");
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
            // When the shown columns change, the sum column list is rebuilt to offer only shown
            // columns, and sum columns that are no longer shown are dropped from the selection.
            case "showkeycols":
                IDataModel model = getModel();
                Set<String >  sumKeyCols = ReportUtil.parseCombColVal(model,"sumkeycols");
                Set<String >  showKeyCols = ReportUtil.parseCombColVal(model,"showkeycols");

                fillComboItem("sumkeycols",colConf -> showKeyCols.contains(colConf.getCol()));
                // retainAll returns true only when it removed something, so the sum value is
                // rewritten only when a selected sum column lost its shown column.
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if(result){
                    // Stored as ",a,b," with commas on both ends, or null when nothing is left;
                    // for example shown {scheme, currency} and summed {scheme, billno} leave
                    // {scheme}, stored as ",scheme,".
                    model.setValue("sumkeycols",sumKeyCols.isEmpty() ? null : ("," + StringUtils.join(sumKeyCols, ",") + ","));
                }
                break;
            case KEY_SCHEMA_S:
                schemeChange();
                break;
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();

        String dimensionIdStr = getPageCache().get("dimensionid");
        // With no cached dimension the original entity type is kept, so role filter fields keep
        // their modelled base data types.
        if(StringUtils.isBlank(dimensionIdStr)) {
            return;
        }

        MainEntityType newEntityType = null;
        try {
            // Changes are made on a clone so the entity type object passed in is left unchanged;
            // the clone is handed back through setNewEntityType.
            newEntityType = (MainEntityType)originalEntityType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException(e1);
        }
        // 模型设定为多选
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        for(String roleNumber : roleNumbers) {
            //角色基础数据类型
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            // Here the base data entity key is derived from the role's field type key, which
            // getFieldTypeKey returns for the role number.
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);

            MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey );
            prop.setBaseEntityId(baseDataKey );
            // The multi-select property's item type holds an fbasedataid property; retargeting its
            // base entity, complex type and ref id property to the role's base data makes selected
            // values load as that base data.
            BasedataProp bPropMul =(BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            bPropMul.setBaseEntityId(baseDataKey);
            bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));

            IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
            bPropMul.setRefIdProp(refProp);
            bPropMul.setRefIdPropName(refProp.getName());

            //动态语言设置的角色名称
            LocaleString roleDisplayName = dimensionEntryFieldMapper.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));
            FieldEdit control = getControl(roleFilterKey);
            ((DynamicProperty)control.getProperty()).setDisplayName(roleDisplayName);
        }

        // Without this the form keeps the original entity type and the role fields keep their
        // modelled base data types.
        e.setNewEntityType(newEntityType);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The clicked row's billkey base data supplies the form id by its number and billid
        // supplies the primary key; the bill opens read-only in a new main tab with the right flag
        // set on the parameter.
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());
        BillShowParameter param = new BillShowParameter();
        param.setFormId(rowData.getDynamicObject("billkey").getString("number"));
        param.setPkId(rowData.getString("billid"));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setHasRight(true);

        this.getView().showForm(param);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The scheme must be present both in the query's filter info and in the model; otherwise a
        // tip is shown and the query does not run.
        if (filterInfo.getString(KEY_SCHEMA_S) == null || this.getModel().getValue(KEY_SCHEMA_S) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定信控方案。", "AnalyseDetailReportPlugin_0", "scmc-ccm-report",new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();  

        // A refresh is cancelled when the dimension is empty, when no query has recorded a
        // dimension yet, or when the recorded id differs, because the report's role columns and
        // filters were built for the recorded dimension; for example, query with dimension 100
        // records "100", switching to a scheme with dimension 200 then blocks refresh.
        if ("refresh".equals(op.getOperateKey())) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
            if (dimension == null || dimension.getPkValue() == null ||
                    getPageCache().get(KEY_QUERY_DIMENSION) == null ||
                    !getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("信控维度发生变化，请重新查询。", "AnalyseDetailReportPlugin_16", "scmc-ccm-report",new Object[0]));
            }
        }

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Relies on verifyQuery having ensured a scheme; the scheme's dimension is read without a
        // null check.
        DynamicObject schema = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S); 
        DynamicObject dimension = schema.getDynamicObject("dimension");
        DynamicObject currency = (DynamicObject) this.getModel().getValue(KEY_CURRENCY_S);
        DynamicObjectCollection bills =  (DynamicObjectCollection) this.getModel().getValue("billkey_s");
        String direction =  (String) this.getModel().getValue("direction_s");
        queryParam.getCustomParam().put("scheme", schema);
        queryParam.getCustomParam().put("dimension", dimension);
        queryParam.getCustomParam().put("currency", currency);
        queryParam.getCustomParam().put("bills", bills);
        queryParam.getCustomParam().put("direction", direction);

        // Records the queried dimension so beforeDoOperation can detect a later dimension change.
        if (dimension.getPkValue() != null) { 
            getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
        } 

        List<QFilter> pageFs  = new ArrayList<QFilter>();
        // The page filter always limits rows to the chosen scheme; role filters are appended
        // below.
        QFilter schemaFilter = new QFilter("scheme", "=", schema.getPkValue());
        pageFs.add(schemaFilter);

        ReportList rptList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = rptList.getColumns();
        // Role columns of an earlier query may belong to another dimension, so they are built anew.
        columns.removeIf(c -> c instanceof ReportColumn && ((ReportColumn) c).getFieldKey().matches("role\\d"));
        // Keys of the columns left after role columns were removed; a role column is added only if
        // its field key is not among them.
        Set<String> columnKeys = new HashSet<>(columns.size());
        for(int i=0; i<columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if(column instanceof ReportColumn) {
                String fieldKey =  ((ReportColumn)column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        //  增加角色基础数据字段
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        for (String roleNumber : roleNumbers) { 
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            DynamicObjectCollection roleCol =(DynamicObjectCollection) this.getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
            // Every role gets a custom parameter under its field key holding the ids of the
            // selected base data, an empty list when nothing is selected.
            queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(d ->d.getLong("fbasedataid.id")).collect(Collectors.toList())); 
            if(!columnKeys.contains(roleFieldKey )) {
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey)); 
                dimensionColumns.add(baseDataColumn);
            }

            DynamicObjectCollection roleCollection = (DynamicObjectCollection)this.getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
            // An empty role selection adds no filter, so that role does not restrict the rows.
            if(roleCollection.size()>0) {
                // 此处对角色是否为空作判断
                List<Long> pkIds = roleCollection.stream().map(d-> d.getLong("fbasedataid.id")).collect(Collectors.toList());
                QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                queryParam.getCustomParam().put(fieldMapper.getRoleFieldKey(roleNumber),pkIds);
                pageFs.add(roleFilter);
            }
        } 
        // Replaces the filter's QFilters with the scheme filter plus the role filters built here.
        queryParam.getFilter().setQFilters(pageFs);
        // Role columns go in right after the first column, in role order; for columns [A, B, C]
        // and roles role0, role1 the result is [A, role0, role1, B, C]. Index 1 needs at least one
        // column to remain.
        columns.addAll(1, dimensionColumns);
    }

    /**
     * 确定方案后，设置角色字段可见性和默认显示名称
     */
    public void afterSetModelValue(DynamicObject scheme) {
        // A null scheme leaves role fields and visibility as they are.
        if(scheme == null) {
            return;
        }
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        List<String> visiableKeys = new LinkedList<String>();
        // Starts with every role filter field hidden; each role of the dimension is moved from
        // this list to the visible list below.
        List<String> unvisiableKeys = allFilterControlKeys;

        DynamicObject schema = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S);
        if(schema == null) {
            return;
        }
        DynamicObject dimension = schema.getDynamicObject("dimension");
        this.getModel().setValue(KEY_SCHEMA_S, schema);
        // Caches the dimension id so getEntityType retypes the role fields for this dimension.
        getPageCache().put("dimensionid",dimension.getString("id"));

        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = mapper.getRoleNumbers();
        for(String roleNumer : roleNumbers) {
            String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
            String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);

            visiableKeys.add(roleFilterKey);
            unvisiableKeys.remove(roleFilterKey);
            LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
            FieldEdit control = getControl(roleFilterKey);
            control.setCaption(roleDisplayName);
            //动态语言设置的角色名称
            ((DynamicProperty)control.getProperty()).setDisplayName(roleDisplayName);
            
            // Role values are read from the passed scheme under the same key as the filter field;
            // when it holds no multi-select collection, or an empty one, the filter field is
            // cleared.
            if(scheme.get(roleFilterKey) == null || !(scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection)) {
            	this.getModel().setValue(roleFilterKey, null);
            	continue;
            }
            
            MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
            if(roleValueCol == null || roleValueCol.size() <= 0) {
            	this.getModel().setValue(roleFilterKey, null);
            	continue;
            }
            
            // Ids go into a set so a base data record referenced twice is loaded once; entries
            // without fbasedataid are skipped.
            Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
            for(DynamicObject roDo : roleValueCol) {				
            	if(roDo != null && roDo.get("fbasedataid") != null) {
            		roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
            	}
            }
            
            //根据ID获取对应的角色基础数据
            Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(),roleFilterTypeKey);
            
            MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
            for(DynamicObject loadRoleDo : loadRoleDoMap.values()) {
            	newRoleMulBDDoCol.add(loadRoleDo);
            }
            
            // If none of the ids load, the filter field is cleared rather than given an empty
            // collection.
            if(newRoleMulBDDoCol == null || newRoleMulBDDoCol.size() < 1) {            	
            	this.getModel().setValue(roleFilterKey, null);            	
            } else {            	
            	this.getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
            }
        }

        // Shows the role fields of this dimension and hides every other role filter field.
        if(!visiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if(!unvisiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
    }

    /**
     * Requires a scheme with a dimension in the model; beforeF7Select calls it only after checking
     * the scheme is not empty.
     */
    private DimensionEntryFieldMapper getMapper() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
        DynamicObject dimension = scheme.getDynamicObject("dimension");
        return new DimensionEntryFieldMapper(dimension.getPkValue());
    }

    /**
     * Collects the names of every multi-select base data property whose name starts with "role";
     * these are the role filter fields that scheme changes show, hide and clear. Callers change
     * the returned list.
     */
    private List<String> getAllFilterControlKeys() {
        List<String> filterControlKeys = new LinkedList<>();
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
     * Predicate choosing which report config columns become combo items; propertyChanged passes
     * one that keeps shown columns only.
     */
    private interface ColFilter {
        boolean filter(BigTableColConf colConf);
    }

    private void fillComboItem(String comboCol,ColFilter filter) {
        // Loads the report config named after the form's entity type, before the scheme and
        // dimension checks.
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());

        DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
        // Without a scheme or its dimension the combo is left unchanged.
        if(schema == null) {
            return;
        }
        // 获取信控维度
        DynamicObject dimension = schema.getDynamicObject("dimension");
        if (dimension == null) {
            return;
        }
        // 设置角色基础数据字段名
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<ComboItem> combos = new ArrayList<>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for(BigTableColConf colConf : bigTableColConfs){
            // Columns that are role fields of the dimension take the role's display name in the
            // current locale as caption, so combo items show the role names.
            if(fieldMapper.getRoleFieldKeys().contains(colConf.getCol())){
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
            // Each accepted column becomes an item with its caption as text and its column key as
            // value; the item list replaces the combo's items.
            if(filter.filter(colConf)) {
                combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
        ComboEdit item = getView().getControl(comboCol);
        item.setComboItems(combos);
    }

    private void schemeChange() {
        IDataModel model = getModel();
        IFormView view = getView();
        // Dimension, org function and currency are cleared first and refilled from the scheme only
        // when it has a dimension.
        model.setValue(KEY_DIMENSION_S, null);
        model.setValue(KEY_ORGFUNC_S, null);
        model.setValue(KEY_CURRENCY_S, null);
        DynamicObject schema = (DynamicObject) model.getValue(KEY_SCHEMA_S);

        DynamicObject dimension = null;
        DynamicObject checkType = null;
        if(schema != null) {
            dimension = schema.getDynamicObject("dimension");
            checkType = schema.getDynamicObject("checktype");
        }
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        //模型中重置所有信控维度的值
        for(String key : allFilterControlKeys) {
            getModel().setValue(key,null);
        }
        List<String> visiableKeys = new LinkedList<>();
        List<String> unvisiableKeys = allFilterControlKeys;
        List<String> roleNumbers = new ArrayList<>();
        List<ComboItem> combos = new ArrayList<>(16);
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        // Drops filter grid columns whose field name starts with "role" or equals "isover"; each
        // column's fieldName is read as a non-null string.
        List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns().stream().filter(d->!((String)d.get("fieldName")).startsWith("role") && !((String)d.get("fieldName")).equals("isover")).collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        getView().updateView("commonfs");
        if(dimension != null) {
            // Caches the dimension id for getEntityType; without a dimension it is removed so the
            // original entity type is used.
            getPageCache().put("dimensionid",dimension.getString("id"));
            model.setValue(KEY_DIMENSION_S, schema.get("dimension"));
            model.setValue(KEY_ORGFUNC_S, schema.get("orgfunc"));
            model.setValue(KEY_CURRENCY_S, schema.get("currency"));

            //动态语言设置的角色名称
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            for(String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);

                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                //动态语言设置的角色名称
                ((DynamicProperty)control.getProperty()).setDisplayName(roleDisplayName);
                // Each role adds a column item, so role columns lead the combo list ahead of the
                // fixed columns below.
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                getModel().setValue(roleFilterKey,null);
            }
        } else {
            getPageCache().remove("dimensionid");
        }
        // Nine fixed columns follow the role items, each with a localized caption and a column key
        // value.
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "AnalyseDetailReportPlugin_1", "scmc-ccm-report",new Object[0])), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币种", "AnalyseDetailReportPlugin_2", "scmc-ccm-report",new Object[0])), "currency"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据编号", "AnalyseDetailReportPlugin_3", "scmc-ccm-report",new Object[0])), "billno"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务单据", "AnalyseDetailReportPlugin_4", "scmc-ccm-report",new Object[0])), "billkey"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作", "AnalyseDetailReportPlugin_5", "scmc-ccm-report",new Object[0])), "billop"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信用方向", "AnalyseDetailReportPlugin_6", "scmc-ccm-report",new Object[0])), "direction"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("额度类型", "AnalyseDetailReportPlugin_7", "scmc-ccm-report",new Object[0])), "quotatype"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作时间", "AnalyseDetailReportPlugin_8", "scmc-ccm-report",new Object[0])), "createtime"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("操作人", "AnalyseDetailReportPlugin_9", "scmc-ccm-report",new Object[0])), "creator"));

        //控制显示的金额与数量
        if(checkType != null) {
            String checkTypeNumber = checkType.getString("number");
            ComboEdit showqtyItem = getView().getControl("showqtycols");
            List<ComboItem> showqtyCombos = new ArrayList<>(8);
            //KZFW001 信用资信额度控制
            //信用资信额度控制明细-显示原币、折算币，小额类型
            //KZFW010 小额控制
            if ("KZFW001".equals(checkTypeNumber) || "KZFW010".equals(checkTypeNumber)) {
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币", "AnalyseDetailReportPlugin_10", "scmc-ccm-report",new Object[0])), "originalcurrency_amt"));
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币", "AnalyseDetailReportPlugin_11", "scmc-ccm-report",new Object[0])), "convertedcurrency_amt"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币金额", "AnalyseDetailReportPlugin_12", "scmc-ccm-report",new Object[0])), "original_amt"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币金额", "AnalyseDetailReportPlugin_13", "scmc-ccm-report",new Object[0])), "converted_amt"));
            } else if ("KZFW003".equals(checkTypeNumber)) {
                //KZFW003信用数量额度控制明细(量纲转换)-显示计量单位、数量
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("计量单位", "AnalyseDetailReportPlugin_14", "scmc-ccm-report",new Object[0])), "measureunit_qty"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("数量", "AnalyseDetailReportPlugin_15", "scmc-ccm-report",new Object[0])), "converted_qty"));
            }
            showqtyItem.setComboItems(showqtyCombos);
            StringBuilder selectedCols = new StringBuilder();
            // Every offered amount or quantity column is selected, stored as "a,b," with a
            // trailing comma; for KZFW001 this is "original_amt,converted_amt,".
            showqtyCombos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
            getModel().setValue("showqtycols",selectedCols);
        }

        // Shows the role fields of the scheme's dimension and hides all other role filter fields;
        // with no dimension every role field is hidden.
        if(!visiableKeys.isEmpty()) {
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if(!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }

        ComboEdit item = getView().getControl("showkeycols");
        item.setComboItems(combos);
        // All listed columns are selected by default, in the same "a,b," form; with no dimension
        // and no check type the value is the nine fixed keys in order, each followed by a comma.
        StringBuilder selectedCols = new StringBuilder();
        combos.stream().forEach(d-> selectedCols.append(d.getValue()).append(','));
        getModel().setValue("showkeycols",selectedCols);
        // The sum combo is offered the full list here; propertyChanged narrows it to the shown
        // columns when showkeycols changes.
        ComboEdit sumkeycols = getView().getControl("sumkeycols");
        sumkeycols.setComboItems(combos);
    }
}
