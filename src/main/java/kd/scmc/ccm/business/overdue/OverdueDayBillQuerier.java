package kd.scmc.ccm.business.overdue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * Queries the bills that may be overdue under a scheme.
 */
public class OverdueDayBillQuerier {
	private static final String ALGO_KEY = "scmc.ccm.OverdueDayBillQuerier";

	/**
	 * The rows of the strategy's assigning entity with the given selectors, each dimension role's
	 * registered bill field and the calculate date field. A role field is named as the overdue
	 * list report reads it: "entryKey." before an entry field, and ".masterid" after a base data
	 * field whose role entity has a masterid. Empty when there are no dimension values.
	 */
	public DataSet queryOverdueDayBills(CreditScheme scheme, List<DimensionValue> dimensionValues,
			BillStrategy billStrategy, List<String> selectors) {
		String entityKey = billStrategy.getAssingEntityKey();
		Set<String> fields = new LinkedHashSet<>(selectors);
		MainEntityType billType = MetadataServiceHelper.getDataEntityType(entityKey);
		EntityConfig config = new CreditServiceFacade().getConfig(entityKey);
		for (Role role : scheme.getDimension().getRoles()) {
			fields.add(billFieldName(billType, role, config.getField(role.getElement())));
		}
		fields.add(billStrategy.getCalculateDate());

		if (dimensionValues.isEmpty()) {
			// No rows, so every column is typed as text.
			kd.bos.algo.Field[] metaFields = new kd.bos.algo.Field[fields.size()];
			int i = 0;
			for (String name : fields) {
				metaFields[i++] = new kd.bos.algo.Field(name, DataType.StringType);
			}
			return Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(metaFields)).build();
		}
		return QueryServiceHelper.queryDataSet(ALGO_KEY, entityKey, String.join(",", fields), new QFilter[0], null);
	}

	private static String billFieldName(MainEntityType billType, Role role, Field field) {
		String fullName = field.getFullName();
		MainEntityType roleType = MetadataServiceHelper.getDataEntityType(role.getBaseDataKey());
		if (roleType != null && roleType.findProperty("masterid") != null
				&& billType.getProperty(fullName) instanceof BasedataProp) {
			fullName += ".masterid";
		}
		String entryKey = field.getEntryKey();
		return entryKey == null || entryKey.trim().isEmpty() ? fullName : entryKey + "." + fullName;
	}
}
