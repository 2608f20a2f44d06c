// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
	Object getValue(String key);

	void setValue(String key, Object value);

	MainEntityType getDataEntityType();
}
