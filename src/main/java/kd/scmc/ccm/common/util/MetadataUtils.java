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
	 * The entry properties of the entity, in declaration order; empty for a null type.
	 */
	public static List<EntryProp> getEntryProps(MainEntityType entityType) {
		List<EntryProp> entryProps = new ArrayList<>();
		if (entityType == null) {
			return entryProps;
		}
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof EntryProp) {
				entryProps.add((EntryProp) prop);
			}
		}
		return entryProps;
	}
}
