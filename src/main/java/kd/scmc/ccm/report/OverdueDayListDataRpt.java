/*
 * Builds the overdue-days warning list report for one credit scheme. prepareParms loads the
 * scheme, its dimension roles and the field mapper into fields that every later step reads.
 * queryArchives sums the current quota archives per dimension value. queryOverdueBills then
 * fetches the bills of the scheme's first bill strategy and records which entry holds the
 * calculation date. Each bill row is mapped to a dimension value through its role fields and is
 * kept only when its days past the calculation date exceed that value's summed quota.
 */
package kd.scmc.ccm.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.overdue.OverdueDayBillQuerier;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 逾期天数预警 - 清单报表
 *
 */
public class OverdueDayListDataRpt extends AbstractReportListDataPlugin {
	/**
	 * Supplies the entity config that maps each role element to a field on the bill.
	 */
	private CreditServiceFacade facade = new CreditServiceFacade();
	private OverdueDayBillQuerier querier = new OverdueDayBillQuerier();
	/** 信控方案 */
	private CreditScheme scheme;
	/** 维度与单据字段映射 */
	private DimensionEntryFieldMapper dimensionEntryFieldMapper;
	/** 一些额外数据，查询一次放在这就不用反复取 */
	private List<Role> roles;
	/**
	 * Set by queryOverdueBills, and only when the calculation date lives in an entry; stays null
	 * for a header date.
	 */
	private String overdueEntry;

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
		// One instant is taken up front so that every bill row is measured against the same
		// moment.
		Date now = new Date();
		// 初始化一些数据
		prepareParms(reportQueryParam);
        
		// 2、信控方案下所有占额档案
		DataSet archivesDataSet = queryArchives(reportQueryParam);
		// 档案维度值和占额数量的映射
		Map<String, Integer> overdueDayQuotaMap = new HashMap<>();
		// Every archive row adds a dimension value here, duplicates included, and the list limits
		// which bills are queried.
		List<DimensionValue> dimensionValues = new LinkedList<>();
		for (Row row : archivesDataSet) {
			String dValue = row.getString("dimensionvalue");
			DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
			dimensionValue.setValue(dValue);
			dimensionValues.add(dimensionValue);

			// Archives that share a dimension value have their quotas summed, so 10 and 20 for one
			// value give a threshold of 30.
			if (!overdueDayQuotaMap.containsKey(dValue)) {
				overdueDayQuotaMap.put(dValue, row.getInteger("quota"));
			} else {
				Integer quota = overdueDayQuotaMap.get(dValue);
				overdueDayQuotaMap.put(dValue, quota + row.getInteger("quota"));
			}
		}

		// 3、查询信控方案下所有可能逾期的单据
		// A scheme without a bill strategy has no bills to list.
		if (scheme.getBillStrategies().isEmpty()) {
			// The empty result keeps the full column layout so the report still gets its usual
			// schema.
			return Algo.create("scmc.ccm.OverdueDayListDataRpt").createDataSetBuilder(new RowMeta(createDataSetFields())).build();
		}
		// Only the first strategy is used, so its entity, calculation date and overdue entry drive
		// the whole report.
		BillStrategy billStrategy = scheme.getBillStrategies().get(0);
		String entityKey = billStrategy.getAssingEntityKey();
		MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
		String calculateDate = billStrategy.getCalculateDate();
		// 开始查询单据
		DataSet billDataSet = queryOverdueBills(scheme, dimensionValues, billStrategy);
		// 从bill里面得到的结果
		Field[] fields = createDataSetFields();
		DataSetBuilder dataSetBuilder = Algo.create("scmc.ccm.OverdueDayListDataRpt")
				.createDataSetBuilder(new RowMeta(fields));
		
		// Must come after queryOverdueBills above, which is what sets overdueEntry for the seq
		// column below.
		EntityConfig entityConfig = facade.getConfig(entityKey);
		for (Row row : billDataSet) {
			Object[] rowData = new Object[fields.length];
			// 1、信控方案id
			rowData[0] = scheme.getId();
			// 2、单据类型
			rowData[1] = entityKey;
			// 3、单据号
			rowData[2] = row.getString("billno");
			// 4、单据id
			rowData[3] = row.get("id");
			// 5、逾期单据体行号
			if (overdueEntry != null) {
				// A header-level date gives -1 instead of an entry seq.
				rowData[4] = row.getInteger(overdueEntry + ".seq");
			} else {
				rowData[4] = -1;
			}

			// 8、逾期金额
			rowData[6] = BigDecimal.ZERO;

			// 9、单据审核人
			rowData[7] = row.get("auditor");
			// 10、单据审核时间
			rowData[8] = row.get("auditdate");
			// 11、汇总级别
			rowData[9] = 1;

			// 12、每条单据根据对应角色映射
			DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
			// Role columns start at 11 because of the pre-increment, so with two roles they fill
			// 11 to 14 while 10 is kept for the dimension value.
			int index = 10;
			for (Role role : roles) {
				String roleType = role.getRoleType();
				kd.scmc.ccm.business.core.Field field = entityConfig.getField(role.getElement());
				String entryKey = field.getEntryKey();
				String fullName = field.getFullName();
				// 1、从角色找到类型字段（基础数据实体类型）
				String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(roleType);
				// 2、从基础数据实体类型判断是否为基础资料
				MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(baseDataKey);
				// Only a base data type that has a masterid, read through a basedata property, is
				// switched to the master id.
				if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
					// 如果是基础资料，则添加"masterid"，取基资料的主数据id
					if (assEntityType.getProperty(fullName) instanceof BasedataProp) {
						fullName += ".masterid";
					}
				}

				// 3、从单据上找到合适的字段（带单据体的）
				StringBuilder fullNameStrBuf = new StringBuilder();
				// A header field needs no prefix; an entry field is read as "entryKey.fullName".
				if (StringUtils.isBlank(entryKey)) {
					// 表头字段
				} else {
					// 表体字段
					fullNameStrBuf.append(entryKey).append('.');
				}
				fullNameStrBuf.append(fullName);
				Object billRoleValue = row.get(fullNameStrBuf.toString());
				Object roleValue = billRoleValue;
				// Looks the raw bill value up by id in the role's base data, so a value that is
				// found is replaced by its master id.
				QFilter q = new QFilter("id", "=", billRoleValue);
				// For this role the lookup goes through bd_customer; the row gets the unified code's
				// key once a unified code is found.
				if ("CUSUNICODE".equals(roleType)) {
					// 如果是客商统一代码则取客户
					baseDataKey = "bd_customer";
				}
				// 得到的是个dy
				DynamicObject roleValueDO = QueryServiceHelper.queryOne(baseDataKey, "masterid",
						new QFilter[] { q });
				// When no record matches, the raw bill value is kept as the role value.
				if (roleValueDO != null) {
					roleValue = roleValueDO.getLong("masterid");
				}
				if ("CUSUNICODE".equals(roleType)) {
					// 从客户找客商统一代码
					DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "id,entry.e_customer", 
							new QFilter[] {new QFilter("entry.e_customer", "=", roleValue)});
					// With no unified code found, the role stays typed bd_customer and holds the
					// customer's master id.
					if (cusunicodes != null && !cusunicodes.isEmpty()) {
						roleValue = cusunicodes.get(0).getLong("id");
						baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(roleType);
					}
				}
				// 16、对应基础资料的类型 和 valueid
				rowData[++index] = baseDataKey;
				rowData[++index] = roleValue;
				
				// The string built from these role values must equal an archive's dimensionvalue
				// for the quota lookup below to match.
				dimensionValue.putValue(role, roleValue);

			}
			// 15、维度值
			rowData[10] = dimensionValue.getValue();
			// Bills whose dimension value has no current archive are dropped, as are bills without
			// a calculation date.
			Integer overdueDayQuota = overdueDayQuotaMap.get(dimensionValue.getValue());
			if (overdueDayQuota == null) {
				continue;
			}
			// 6、逾期天数
			Date date = row.getDate(calculateDate);
			if (date == null) {
				continue;
			}
			// A bill with quota 30 is listed at 31 days but not at 30, because the test is
			// strictly greater.
			int billOverdueDays = DateUtils.getDiffDays(date, now);
			if (billOverdueDays > overdueDayQuota) {
				// 5、逾期天数、逾期金额（超出预设额度）
				rowData[5] = billOverdueDays;
				// TODO 逾期金额
				dataSetBuilder.append(rowData);
			}
		}

		// Only rows that exceeded their quota were appended, so an empty result means nothing is
		// overdue.
		return dataSetBuilder.build();
	}

	/**
	 * Must run before the other steps, since scheme, roles and dimensionEntryFieldMapper are all
	 * read from these fields.
	 */
	private void prepareParms(ReportQueryParam reportQueryParam) {
		DynamicObject schemeObj = reportQueryParam.getFilter().getDynamicObject("scheme_s");
		SchemeReader schemeReader = new SchemeReader();
		long schemeId = schemeObj.getLong("id");
		this.scheme = schemeReader.getScheme(schemeId);
		// 维度角色
		this.roles = this.scheme.getDimension().getRoles();
		// 维度与字段映射帮助类
		this.dimensionEntryFieldMapper = new DimensionEntryFieldMapper(scheme.getDimension().getId());
	}

	/**
	 * Columns 0 to 10 are fixed, and the positions in query's rowData depend on this exact order.
	 */
	private Field[] createDataSetFields() {
		List<Field> fields = new LinkedList<>();
		// 1、信控方案id
		fields.add(new Field("scheme", DataType.LongType));
		// 2、单据类型
		fields.add(new Field("billkey", DataType.StringType));
		// 3、单据号
		fields.add(new Field("billno", DataType.StringType));
		// 4、单据id
		fields.add(new Field("billid", DataType.LongType));
		// 5、逾期单据体行号
		fields.add(new Field("entryseq", DataType.IntegerType));
		// 6、逾期天数
		fields.add(new Field("overdueday", DataType.IntegerType));
		// 7、逾期金额
		fields.add(new Field("overdueamount", DataType.BigDecimalType));
		// 8、单据审核人
		fields.add(new Field("auditor", DataType.LongType));
		// 9、单据审核时间
		fields.add(new Field("auditdate", DataType.DateType));
		// 10、汇总级别
		fields.add(new Field("sumlevel", DataType.IntegerType));
		// 11、维度值
		fields.add(new Field("dimensionvalue", DataType.StringType));

		// Walks the same role list that query walks, which keeps each role's two columns aligned
		// with the values written there.
		for (Role role : scheme.getDimension().getRoles()) {
			// 12、字段外码关联的基础资料key
			String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(role.getRoleType());
			fields.add(new Field(fieldTypeKey, DataType.StringType));
			// 13、字段外码关联的基础资料id
			String roleFieldKey = dimensionEntryFieldMapper.getRoleFieldKey(role.getRoleType());
			fields.add(new Field(roleFieldKey, DataType.LongType));
		}

		return fields.toArray(new Field[0]);
	}

	private DataSet queryArchives(ReportQueryParam reportQueryParam) {
		// A separate instant from the one in query, used only to check archive validity.
		Date now = new Date();
		List<QFilter> archiveFilters = new LinkedList<>();
		// 占额档案里的开始结束时间，得在当前时间之内
		archiveFilters.add(new QFilter("scheme", "=", this.scheme.getId()));
		archiveFilters.add(new QFilter("begindate", "<=", now));
		archiveFilters.add(new QFilter("enddate", ">=", now));
		// 按维度值进行过滤
		for (int i = 0; i < this.roles.size(); i++) {
			// Filter fields are named by role position, so role 0 reads "role0_s", role 1 reads
			// "role1_s", and so on.
			DynamicObjectCollection filterF7Coll = reportQueryParam.getFilter()
					.getDynamicObjectCollection("role" + i + "_s");
			List<Long> f7Ids = new ArrayList<>(filterF7Coll.size());
			for (int j = 0; j < filterF7Coll.size(); j++) {
				// Selected items are matched by master id, the same id form that query resolves
				// bill role values to.
				f7Ids.add(filterF7Coll.get(j).getLong("masterid"));
			}
			String roleFieldKey = dimensionEntryFieldMapper.getRoleFieldKey(roles.get(i).getRoleType());
			archiveFilters.add(new QFilter(roleFieldKey, "in", f7Ids));
		}

		// 查询所有占额档案
		return QueryServiceHelper.queryDataSet("scmc.ccm.OverdueDayListDataRpt", "ccm_archive",
				"dimensionvalue,quota", archiveFilters.toArray(new QFilter[] {}), null);
	}

	private DataSet queryOverdueBills(CreditScheme scheme, List<DimensionValue> dimensionValues,
			BillStrategy billStrategy) {
		// The entity and calculation date come from the same strategy that query uses.
		String overdueEntityKey = billStrategy.getAssingEntityKey();
		String calculateDate = billStrategy.getCalculateDate();
		List<String> selectors = new LinkedList<>();
		selectors.add("billno");
		selectors.add("id");
		selectors.add("auditor");
		selectors.add("auditdate");
		// 逾期通知单字段拆解
		String[] split = calculateDate.split("[.]");
		String prefix = split[0];
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(overdueEntityKey);
		List<EntryProp> entryProps = MetadataUtils.getEntryProps(dataEntityType);
		for (EntryProp entryProp : entryProps) {
			// The date counts as entry-level only when the prefix matches one of the entity's
			// entry properties.
			if (Objects.equals(entryProp.getName(), prefix)) {
				overdueEntry = prefix;
				break;
			}
		}
		if (overdueEntry != null) {
			// Selecting the entry seq is what lets query read "overdueEntry.seq" from each row.
			selectors.add(overdueEntry + ".seq");
		}
		// The selector list gives the columns that query reads from each bill row, alongside the
		// role and date fields.
		return querier.queryOverdueDayBills(scheme, dimensionValues, billStrategy, selectors);
	}
}
