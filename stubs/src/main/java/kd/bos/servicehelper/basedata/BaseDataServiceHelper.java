// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	/** The base data an org may use: a filter on the entity's use-org field, or null when it has none. */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		if (EntityMetadataCache.getDataEntityType(entityName).getProperty("useorg") == null) {
			return null;
		}
		return new QFilter("useorg", "=", orgId);
	}
}
