/*
 * Picks out the entry properties of an entity type, keeping declaration order.
 */
package kd.scmc.ccm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class MetadataUtils {

	private MetadataUtils() {
	}

	/**
	 * The entry properties of the entity, in declaration order.
	 */
	public static List<EntryProp> getEntryProps(MainEntityType entityType) {
		List<EntryProp> entryProps = new ArrayList<>();
		for (IDataEntityProperty prop : entityType.getProperties()) {
			// Only EntryProp instances are kept, so header fields are skipped. An entity without
			// entries gives an empty list.
			if (prop instanceof EntryProp) {
				entryProps.add((EntryProp) prop);
			}
		}
		return entryProps;
	}
}
