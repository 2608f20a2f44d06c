// Stand-in for the report library (kd.bplat.scmc.report): only what the report plug-ins call.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataHandle {
	/** The form's column settings ("colConf" of its metadata), read afresh on each call. */
	public static ReportConf loadReportConf(String formId) {
		List<BigTableColConf> confs = new ArrayList<>();
		JsonObject file = EntityMetadataCache.getMetadataFile(formId);
		if (file != null && file.has("colConf")) {
			for (JsonElement e : file.getAsJsonArray("colConf")) {
				JsonObject c = e.getAsJsonObject();
				confs.add(new BigTableColConf(c.get("col").getAsString(), c.get("colName").getAsString(),
						c.get("calType").getAsString(), c.has("defShow") && c.get("defShow").getAsBoolean()));
			}
		}
		return new ReportConf(confs);
	}
}
