// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity; kind is text, integer, long, decimal, date or combo for plain fields. */
public class DynamicProperty implements IDataEntityProperty, Cloneable {
	private final String name;
	private final String kind;
	private LocaleString displayName;

	public DynamicProperty(String name, String kind, LocaleString displayName) {
		this.name = name;
		this.kind = kind;
		this.displayName = displayName;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	/** A copy that can be changed without touching this property. */
	public DynamicProperty copy() {
		try {
			return (DynamicProperty) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
