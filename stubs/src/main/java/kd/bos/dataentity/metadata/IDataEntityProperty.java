// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	LocaleString getDisplayName();
}
