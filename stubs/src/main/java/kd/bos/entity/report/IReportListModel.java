// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
	DynamicObject getRowData(int rowIndex);
}
