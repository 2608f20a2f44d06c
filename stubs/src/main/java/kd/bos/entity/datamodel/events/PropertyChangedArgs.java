// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
	private final IDataEntityProperty property;

	public PropertyChangedArgs(IDataEntityProperty property) {
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}
}
