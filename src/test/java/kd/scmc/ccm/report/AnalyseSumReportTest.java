/*
 * Drives the limit ledger summary report form: opening, choosing a dimension and schemes, the
 * pickers, query checks and page filters, refresh, restoring saved values and the over-quota cell
 * style. Unlike the detail report, the dimension is chosen directly, and the role columns and
 * pickers follow it.
 */
package kd.scmc.ccm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ReportForm;
import kd.bos.report.events.CellStyleRule;

/** The limit ledger summary: AnalyseSumReportPlugin. */
class AnalyseSumReportTest extends ReportTestSupport {
	private static final String FORM_ID = "ccm_analyse_sum_new_rpt";

	@Test
	void openingFillsTheKeyCombosWithoutRoles() {
		ReportForm form = ReportForm.open(FORM_ID);
		// Before a dimension is chosen, the combos hold only the four fixed keys.
		assertEquals(List.of("orgscope", "scheme", "currency", "checktype"), items(form, "showkeycols"));
		assertEquals("orgscope,scheme,currency,checktype,", form.getValue("showkeycols"));
		assertFalse(form.isVisible("role0_s"));
	}

	@Test
	void choosingADimensionShowsItsRolesAndClearsSchemesCurrenciesAndOverQuota() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("dimension_s", 1L);
		// The dimension's role keys come before the fixed keys in the sum combo.
		assertEquals(List.of("role0", "role1", "orgscope"), items(form, "sumkeycols").subList(0, 3));
		assertEquals("客户", form.getCaption("role0_s"));
		form.set("schema_s", List.of(1L));
		form.set("currency_s", List.of(1L));
		form.set("quatoover_s", BigDecimal.TEN);
		form.set("role1_s", List.of(1L));

		form.set("dimension_s", 2L);
		// Switching dimension clears the chosen schemes, currencies, role values and over-quota
		// amount.
		assertEquals(List.of(), linked(form, "schema_s"));
		assertEquals(List.of(), linked(form, "currency_s"));
		assertEquals(List.of(), linked(form, "role1_s"));
		assertNull(form.getValue("quatoover_s"));
		assertEquals("统一代码", form.getCaption("role0_s"));
		// Dimension 2 has a single role, so role1_s is hidden and the role0 picker lists
		// ccm_cusunicode records.
		assertFalse(form.isVisible("role1_s"));
		assertEquals("ccm_cusunicode", form.f7("role0_s").get(0).getDataEntityType().getName());
	}

	@Test
	void choosingSchemesOffersTheCalcTypeBQuantityColumnsAndTheirDefaults() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("dimension_s", 1L);
		form.set("schema_s", List.of(1L));
		assertEquals(List.of("quota_amt", "occupy_amt", "balance_amt", "quota_overdueday", "overdue_overdueday", "quota_overdueamt",
				"overdue_overdueamt"), items(form, "showqtycols"));
		// The default selection is a subset of the offered quantity columns, and this value has no
		// trailing comma.
		assertEquals("quota_amt,occupy_amt,overdue_overdueday,overdue_overdueamt", form.getValue("showqtycols"));
	}

	@Test
	void pickersNeedADimensionAndTheSchemePickerOffersItsAuditedSchemes() {
		ReportForm form = ReportForm.open(FORM_ID);
		assertNull(form.f7("schema_s"));
		// Without a dimension both pickers return null and show a tip.
		assertNull(form.f7("role0_s"));
		assertEquals("请指定信控维度。", lastTip(form));
		form.set("dimension_s", 1L);
		assertEquals(List.of(1L, 2L, 4L, 7L, 8L), ids(form.f7("schema_s")));
	}

	@Test
	void queryNeedsADimensionWhoseRolesTheOverdueBillRegistrationMaps() {
		ReportForm form = ReportForm.open(FORM_ID);
		assertFalse(form.query());
		assertEquals("请指定信控维度。", lastTip(form));
		form.set("dimension_s", 2L);
		assertFalse(form.query());
		// Dimension 2 is refused because the overdue bill's registration does not map its role,
		// and the tip names the bill and the role.
		assertEquals("逾期单据“示例销售单”没有配置“统一代码”维度的字段映射，请前往“单据注册”界面进行配置。", lastTip(form));

		form.set("dimension_s", 1L);
		form.set("role1_s", List.of(1L));
		assertTrue(form.query());
		// With no schemes chosen, the query keeps to audited schemes (status C) of three check
		// types.
		assertEquals(List.of("dimension_s = 1", "scheme.checktype.number in [KZFW001, KZFW002, KZFW006] and scheme.status = C",
				"role1 in [1]"), pageFilters(form));
		assertEquals(1L, ((DynamicObject) form.getLastQueryParam().getCustomParam().get("dimension")).getPkValue());
		assertTrue(form.getLastQueryParam().getCustomParam().get("today") instanceof Date);
		form.set("schema_s", List.of(2L));
		form.set("currency_s", List.of(1L));
		assertTrue(form.query());
		// Chosen schemes and currencies replace the check type filter.
		assertEquals(List.of("dimension_s = 1", "scheme in [2]", "currency in [1]", "role1 in [1]"), pageFilters(form));
		assertEquals(List.of("scheme", "role0", "role1", "orgscope"), columns(form).subList(0, 4));
	}

	@Test
	void refreshIsCancelledBeforeAnyQuery() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("dimension_s", 1L);
		// Refresh is cancelled until a first query has run.
		assertFalse(form.refresh());
		assertEquals("信控维度发生变化，请重新查询。", lastTip(form));
		form.query();
		assertTrue(form.refresh());
	}

	@Test
	void restoringSavedValuesRebuildsTheCombosAndDropsMissingRoleValues() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.restore(saved("role0_s", List.of(101L)));
		// A role value restored without a dimension leaves the role filter hidden.
		assertFalse(form.isVisible("role0_s"));
		form.restore(saved("dimension_s", 1L, "role0_s", List.of(101L, 999L), "role1_s", List.of(999L)));
		// Values that are not found, such as 999, are dropped.
		assertEquals(List.of(101L), linked(form, "role0_s"));
		assertEquals(List.of(), linked(form, "role1_s"));
		assertEquals(List.of("role0", "role1", "orgscope", "scheme", "currency", "checktype"), items(form, "showkeycols"));
		assertEquals(List.of("客户", "销售组织"), itemCaptions(form, "sumkeycols").subList(0, 2));
	}

	@Test
	void overQuotaRowsAreShownInRed() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("dimension_s", 1L);
		form.query();
		CellStyleRule rule = form.getCellStyleRules().get(0);
		// Rows whose isover flag is '1' get a red foreground.
		assertEquals(List.of("isover", "#FD6C6A", "isover = '1'"), List.of(rule.getFieldKey(), rule.getForeColor(), rule.getCondition()));
	}
}
