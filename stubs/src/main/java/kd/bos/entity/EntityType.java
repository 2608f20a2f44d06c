// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType implements Cloneable {
	private final String name;
	private LocaleString displayName;
	private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public EntityType(String name) {
		this.name = name;
		this.displayName = new LocaleString(name);
	}

	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	public IDataEntityProperty findProperty(String name) {
		return properties.get(name);
	}

	/** The type with the given fields; this stand-in keeps every field. */
	public EntityType getSubEntityType(Collection<String> fields) {
		return copy();
	}

	/** A deep copy: changing the copy's properties leaves this type as it was. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		EntityType copy = (EntityType) super.clone();
		copy.properties = new DataEntityPropertyCollection();
		for (IDataEntityProperty p : properties) {
			copy.properties.add(((DynamicProperty) p).copy());
		}
		return copy;
	}

	public EntityType copy() {
		try {
			return (EntityType) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
