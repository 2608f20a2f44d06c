// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/** The host's in-memory database, filled from a data file: entity key -> rows. */
public class Store {
	private static Map<String, List<DynamicObject>> data = new HashMap<>();

	/** Loads a data file from a path, or from the classpath when no such file exists. */
	public static void load(String path) {
		try (InputStream in = new File(path).isFile() ? new FileInputStream(path)
				: Store.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalArgumentException("No data file " + path);
			}
			JsonObject file = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, List<DynamicObject>> loaded = new HashMap<>();
			for (Map.Entry<String, JsonElement> e : file.entrySet()) {
				MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
				if (type == null) {
					throw new IllegalArgumentException("No metadata for " + e.getKey());
				}
				List<DynamicObject> rows = new ArrayList<>();
				for (JsonElement row : e.getValue().getAsJsonArray()) {
					rows.add(toObject(type, row.getAsJsonObject(), 0));
				}
				loaded.put(e.getKey(), rows);
			}
			data = loaded;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static List<DynamicObject> rows(String entity) {
		List<DynamicObject> rows = data.get(entity);
		return rows == null ? Collections.<DynamicObject>emptyList() : rows;
	}

	/** The row of the entity with that id, or null. */
	public static DynamicObject get(String entity, Object id) {
		for (DynamicObject row : rows(entity)) {
			if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
				return row;
			}
		}
		return null;
	}

	private static DynamicObject toObject(EntityType type, JsonObject row, int seq) {
		DynamicObject obj = new DynamicObject(type);
		if (seq > 0) {
			obj.set("seq", seq);
		}
		for (IDataEntityProperty prop : type.getProperties()) {
			JsonElement value = row.get(prop.getName());
			if (prop instanceof EntryProp) {
				DynamicObjectCollection entries = new DynamicObjectCollection();
				JsonArray rows = value == null ? new JsonArray() : value.getAsJsonArray();
				for (int i = 0; i < rows.size(); i++) {
					entries.add(toObject(((EntryProp) prop).getItemType(), rows.get(i).getAsJsonObject(), i + 1));
				}
				obj.set(prop.getName(), entries);
			} else if (prop instanceof MulBasedataProp) {
				MulBasedataDynamicObjectCollection links = new MulBasedataDynamicObjectCollection();
				for (JsonElement id : value == null ? new JsonArray() : value.getAsJsonArray()) {
					DynamicObject link = new DynamicObject(((MulBasedataProp) prop).getItemType());
					link.set("fbasedataid", primitive(id.getAsJsonPrimitive()));
					link.set("fbasedataid_id", primitive(id.getAsJsonPrimitive()));
					links.add(link);
				}
				obj.set(prop.getName(), links);
			} else if (value != null && !value.isJsonNull()) {
				obj.set(prop.getName(), convert((DynamicProperty) prop, value.getAsJsonPrimitive()));
			}
		}
		return obj;
	}

	private static Object convert(DynamicProperty prop, JsonPrimitive value) {
		if (prop instanceof BasedataProp) {
			return primitive(value);
		}
		switch (prop.getKind()) {
		case "long":
			return value.isNumber() ? (Object) value.getAsLong() : value.getAsString();
		case "integer":
			return value.getAsInt();
		case "decimal":
			return value.getAsBigDecimal();
		case "date":
			return parseDate(value.getAsString());
		default:
			return value.getAsString();
		}
	}

	private static Object primitive(JsonPrimitive value) {
		return value.isNumber() ? (Object) value.getAsLong() : value.getAsString();
	}

	private static java.util.Date parseDate(String text) {
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
