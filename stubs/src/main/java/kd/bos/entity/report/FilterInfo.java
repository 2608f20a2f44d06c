// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** The filter values of a query: base data as objects, multi-select base data as a collection of objects. */
public class FilterInfo {
	private final Map<String, Object> values = new HashMap<>();
	private List<QFilter> qFilters = new ArrayList<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public String getString(String key) {
		Object value = values.get(key);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : value.toString();
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) values.get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) values.get(key);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	/** The conditions of a common filter grid; this stand-in's grid holds none. */
	public List<QFilter> getCommFilter(String entity) {
		return new ArrayList<>();
	}
}
