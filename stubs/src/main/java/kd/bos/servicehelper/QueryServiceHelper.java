// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries: each row carries the selected fields under their selected names; a base data field
 * gives its id; selecting an entry field gives one row per entry row.
 */
public class QueryServiceHelper {
	/**
	 * The orderBy argument is ignored in this stub, so rows come in store order, unlike the
	 * platform, which sorts by it. Every field is also declared as a string type here, where the
	 * platform types each field from its entity metadata.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		String[] names = names(selectFields);
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(names[i], DataType.StringType);
		}
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
		for (DynamicObject row : query(entityName, selectFields, filters)) {
			Object[] values = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				values[i] = row.get(names[i]);
			}
			builder.append(values);
		}
		return builder.build();
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		String[] names = names(selectFields);
		String entry = null;
		for (String name : names) {
			if (name.contains(".") && type.getProperty(name.substring(0, name.indexOf('.'))) instanceof EntryProp) {
				entry = name.substring(0, name.indexOf('.'));
			}
		}
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject obj : Store.rows(entityName)) {
			List<DynamicObject> bound = new ArrayList<>();
			if (entry == null) {
				bound.add(obj);
			} else {
				for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
					DynamicObject copy = new DynamicObject(type);
					for (IDataEntityProperty prop : type.getProperties()) {
						copy.set(prop.getName(), obj.get(prop.getName()));
					}
					DynamicObjectCollection one = new DynamicObjectCollection();
					one.add(entryRow);
					copy.set(entry, one);
					bound.add(copy);
				}
			}
			for (DynamicObject b : bound) {
				if (BusinessDataServiceHelper.passes(b, filters)) {
					DynamicObject flat = new DynamicObject(null);
					for (String name : names) {
						List<Object> values = QFilter.values(b, name);
						flat.set(name, values.isEmpty() ? null : values.get(0));
					}
					result.add(flat);
				}
			}
		}
		return result;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static String[] names(String selectFields) {
		String[] names = selectFields.split(",");
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();
		}
		return names;
	}
}
