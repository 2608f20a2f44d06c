// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;

/**
 * A data row. A base data field may hold the referenced object or only its id, which is looked up
 * in the store when read. A flat query row has no type and keys named as selected ("entry.seq").
 */
public class DynamicObject {
	private final EntityType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(EntityType type) {
		this.type = type;
	}

	public EntityType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			Object value = values.get(name);
			IDataEntityProperty prop = type == null ? null : type.getProperty(name);
			if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
				return Store.get(((BasedataProp) prop).getBaseEntityId(), value);
			}
			return value;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(name.substring(dot + 1));
			}
		}
		return null;
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	@Override
	public String toString() {
		Object name = values.get("name");
		return name != null ? name + "(" + getPkValue() + ")" : values.toString();
	}
}
