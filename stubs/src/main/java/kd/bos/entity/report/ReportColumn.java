// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
	private String fieldKey;
	private LocaleString caption;
	private String entityId;
	private boolean hide;

	public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
		ReportColumn column = new ReportColumn();
		column.setFieldKey(fieldKey);
		column.entityId = entityId;
		return column;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	/** The base data entity of a base data column, else null. */
	public String getEntityId() {
		return entityId;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
}
