// Stand-in for the report library (kd.bplat.scmc.report): only what the report plug-ins call.
package kd.bplat.scmc.report.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

public class ReportUtil {
	/** The items of a multi-select combo value such as ",a,b,": a mutable, ordered set of the non-empty items. */
	public static Set<String> parseCombColVal(IDataModel model, String key) {
		Set<String> items = new LinkedHashSet<>();
		Object value = model.getValue(key);
		if (value != null) {
			for (String item : value.toString().split(",")) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}
}
