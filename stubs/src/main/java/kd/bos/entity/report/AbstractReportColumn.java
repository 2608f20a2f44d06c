// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
