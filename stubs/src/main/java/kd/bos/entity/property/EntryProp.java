// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
	private EntityType itemType;

	public EntryProp(String name, EntityType itemType, LocaleString displayName) {
		super(name, "entry", displayName);
		this.itemType = itemType;
	}

	public EntityType getItemType() {
		return itemType;
	}

	@Override
	public DynamicProperty copy() {
		EntryProp copy = (EntryProp) super.copy();
		copy.itemType = itemType.copy();
		return copy;
	}
}
