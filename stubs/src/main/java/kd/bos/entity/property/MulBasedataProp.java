// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

/** A multi-select base data field: its value is a collection of link rows (fbasedataid, fbasedataid_id). */
public class MulBasedataProp extends DynamicProperty {
	private String baseEntityId;
	private EntityType itemType;

	public MulBasedataProp(String name, String baseEntityId, LocaleString displayName) {
		super(name, "mulbasedata", displayName);
		this.baseEntityId = baseEntityId;
		this.itemType = new EntityType(name);
		itemType.getProperties().add(new BasedataProp("fbasedataid", baseEntityId, displayName));
		itemType.getProperties().add(new DynamicProperty("fbasedataid_id", "long", displayName));
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public EntityType getItemType() {
		return itemType;
	}

	public EntityType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public DynamicProperty copy() {
		MulBasedataProp copy = (MulBasedataProp) super.copy();
		copy.itemType = itemType.copy();
		return copy;
	}
}
