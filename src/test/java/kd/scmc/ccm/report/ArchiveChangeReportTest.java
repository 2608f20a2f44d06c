/*
 * Drives the archive change report form: the quantity and key columns follow the chosen scheme's
 * check type and dimension, the scheme and role pickers are checked, and clicking a row opens the
 * archive change bill.
 */
package kd.scmc.ccm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.ReportForm;

/** The archive change report: ArchiveChangeReportPlugin. */
class ArchiveChangeReportTest extends ReportTestSupport {
	private static final String FORM_ID = "ccm_archivechange_new_rpt";

	@Test
	void quantityColumnsFollowTheSchemesCheckType() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("scheme_s", 7L);
		// Scheme 7 offers quota-before and quota overdue-amount columns, while scheme 1 offers day
		// columns.
		assertEquals(List.of("quotabefore_overdueamt", "quota_overdueamt"), items(form, "showqtycols"));
		assertEquals(List.of("role0", "role1", "scheme", "billno"), items(form, "showkeycols").subList(0, 4));
		form.set("scheme_s", 1L);
		assertEquals(List.of("daybefore_day", "day_day"), items(form, "showqtycols"));
		assertEquals("daybefore_day,day_day,", form.getValue("showqtycols"));
	}

	@Test
	void schemePickerOffersAuditedSchemesInPermittedOrgs() {
		ReportForm form = ReportForm.open(FORM_ID);
		assertEquals(List.of(1L, 2L, 3L, 4L, 7L, 8L), ids(form.f7("scheme_s")));
		form.set("scheme_s", 1L);
		// With scheme 1 chosen, the role picker offers only the values 101 and 102.
		assertEquals(List.of(101L, 102L), ids(form.f7("role0_s")));
	}

	@Test
	void aSchemeOfAnotherDimensionRebuildsTheRoleColumns() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("scheme_s", 1L);
		form.query();
		form.set("scheme_s", 3L);
		form.query();
		// Scheme 3's dimension has one role, so the second query rebuilds the columns with only
		// role0, and that column now points to ccm_cusunicode.
		assertEquals(List.of("scheme", "role0", "billno"), columns(form).subList(0, 3));
		assertEquals("ccm_cusunicode", column(form, "role0").getEntityId());
	}

	@Test
	void clickingARowOpensTheArchiveChangeBill() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("scheme_s", 1L);
		form.set("role0_s", List.of(101L));
		form.handRows(List.of(Map.of("billid", 55L)));
		form.query();
		// Running the query twice must not duplicate the page filters checked below.
		form.query();
		form.click(0);
		BillShowParameter shown = (BillShowParameter) form.getShownForms().get(0);
		assertEquals(List.of("ccm_archive_change", "55"), List.of(shown.getFormId(), shown.getPkId()));
		// Clicking the row opens the bill id from the row as text, and the filters hold the scheme
		// and role0 once each.
		assertEquals(List.of("scheme = 1", "role0 in [101]"), pageFilters(form));
	}
}
