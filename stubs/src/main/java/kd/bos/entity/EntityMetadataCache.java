// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/** Reads entity and form metadata from metadata/&lt;key&gt;.json on the classpath. */
public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	/** The whole metadata file of an entity or form, or null when there is none. */
	public static JsonObject getMetadataFile(String key) {
		InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json");
		if (in == null) {
			return null;
		}
		return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** The entity type of the key, or null when no metadata names it. */
	public static MainEntityType getDataEntityType(String key) {
		if (!TYPES.containsKey(key)) {
			JsonObject file = getMetadataFile(key);
			if (file == null) {
				return null;
			}
			MainEntityType type = new MainEntityType(key);
			if (file.has("displayName")) {
				type.setDisplayName(new LocaleString(file.get("displayName").getAsString()));
			}
			JsonObject captions = file.has("captions") ? file.getAsJsonObject("captions") : new JsonObject();
			addProperties(type, file.getAsJsonObject("properties"), captions);
			TYPES.put(key, type);
		}
		return TYPES.get(key);
	}

	private static void addProperties(EntityType type, JsonObject props, JsonObject captions) {
		for (Map.Entry<String, JsonElement> e : props.entrySet()) {
			String name = e.getKey();
			LocaleString caption = new LocaleString(captions.has(name) ? captions.get(name).getAsString() : name);
			if (e.getValue().isJsonObject()) {
				EntityType entryType = new EntityType(name);
				entryType.getProperties().add(new DynamicProperty("id", "long", new LocaleString("id")));
				entryType.getProperties().add(new DynamicProperty("seq", "integer", new LocaleString("seq")));
				addProperties(entryType, e.getValue().getAsJsonObject(), captions);
				type.getProperties().add(new EntryProp(name, entryType, caption));
				continue;
			}
			String[] kind = e.getValue().getAsString().split(":");
			if ("basedata".equals(kind[0])) {
				type.getProperties().add(new BasedataProp(name, kind[1], caption));
			} else if ("mulbasedata".equals(kind[0])) {
				type.getProperties().add(new MulBasedataProp(name, kind[1], caption));
			} else {
				type.getProperties().add(new DynamicProperty(name, kind[0], caption));
			}
		}
	}
}
