// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Loads whole objects (with all their fields and entries) from the store. */
public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject obj : Store.rows(entityName)) {
			if (passes(obj, filters)) {
				result.add(obj);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.get(entityName, pk);
	}

	/** The objects of the ids that exist, by id; unknown ids are absent. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.get(entityName, pk);
			if (obj != null) {
				result.put(obj.getPkValue(), obj);
			}
		}
		return result;
	}

	static boolean passes(DynamicObject obj, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(obj)) {
					return false;
				}
			}
		}
		return true;
	}
}
