/*
 * Shared helpers for the report tests: a fresh data load before each test, dates counted back from
 * today, and readers that turn form controls, values, the report list and the last query into
 * plain lists and strings for assertions.
 */
package kd.scmc.ccm.report;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.ReportForm;
import kd.bos.host.Store;
import kd.bos.report.ReportList;

/** Loads the test data before each test and reads what a user sees on a form. */
abstract class ReportTestSupport {
	/**
	 * Reloading before each test undoes the bill edits made by earlier tests, so tests do not
	 * depend on their order.
	 */
	@BeforeEach
	void loadData() {
		Store.load("test-data.json");
	}

	/**
	 * Start of that day in the system time zone, so daysAgo(0) is today's midnight.
	 */
	static Date daysAgo(int days) {
		return Date.from(LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	static List<Object> ids(List<DynamicObject> rows) {
		return rows.stream().map(DynamicObject::getPkValue).toList();
	}

	/** The ids of a multi-select base data value. */
	static List<Object> linked(ReportForm form, String key) {
		return ((DynamicObjectCollection) form.getValue(key)).stream().map(d -> d.get("fbasedataid_id")).toList();
	}

	static List<String> items(ReportForm form, String key) {
		return ((ComboEdit) form.getControl(key)).getComboItems().stream().map(ComboItem::getValue).toList();
	}

	static List<String> itemCaptions(ReportForm form, String key) {
		return ((ComboEdit) form.getControl(key)).getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).toList();
	}

	static List<String> columns(ReportForm form) {
		return ((ReportList) form.getControl("reportlistap")).getColumns().stream().map(c -> ((ReportColumn) c).getFieldKey()).toList();
	}

	static ReportColumn column(ReportForm form, String key) {
		// Throws NoSuchElementException when no column has the key.
		return (ReportColumn) ((ReportList) form.getControl("reportlistap")).getColumns().stream()
				.filter(c -> ((ReportColumn) c).getFieldKey().equals(key)).findFirst().orElseThrow();
	}

	static List<DynamicObject> rows(ReportForm form) {
		return ((ReportList) form.getControl("reportlistap")).getRows();
	}

	static List<String> pageFilters(ReportForm form) {
		return form.getLastQueryParam().getFilter().getQFilters().stream().map(Object::toString).toList();
	}

	static String lastTip(ReportForm form) {
		// The newest tip, or null when none has been shown.
		return form.getTips().isEmpty() ? null : form.getTips().get(form.getTips().size() - 1);
	}

	/**
	 * Takes alternating key and value arguments into an insertion-ordered map; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	static Map<String, Object> saved(Object... keysAndValues) {
		Map<String, Object> saved = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			saved.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return saved;
	}
}
