/*
 * Drives the credit analysis detail report form through ReportForm: opening, choosing a scheme,
 * editing the key combos, the scheme and role pickers, query, refresh, clicking a row and
 * restoring saved values. The assertions fix the combo items and captions, the page filters, the
 * custom query parameters and the columns that the plugin produces for the test schemes.
 */
package kd.scmc.ccm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.ReportForm;
import kd.bos.host.Store;

/** The credit analysis detail: AnalyseDetailReportPlugin. */
class AnalyseDetailReportTest extends ReportTestSupport {
	private static final String FORM_ID = "ccm_analyse_detail_new";
	/**
	 * These keys are offered whatever the scheme. Once a scheme with a dimension is chosen, its
	 * role keys (role0, role1, ...) come in front of them.
	 */
	private static final List<String> FIXED_KEYS = List.of("scheme", "currency", "billno", "billkey", "billop", "direction", "quotatype",
			"createtime", "creator");

	@Test
	void openingFillsTheKeyCombosWithEveryKeyShown() {
		ReportForm form = ReportForm.open(FORM_ID);
		assertEquals(FIXED_KEYS, items(form, "showkeycols"));
		assertEquals(FIXED_KEYS, items(form, "sumkeycols"));
		// The stored combo value is each chosen key followed by a comma, so a full selection ends
		// with ",".
		assertEquals(String.join(",", FIXED_KEYS) + ",", form.getValue("showkeycols"));
		// With no scheme there is no dimension, so the role filters stay hidden.
		assertFalse(form.isVisible("role0_s"));
	}

	@Test
	void choosingASchemeRebuildsKeyAndQuantityColumnsByItsCheckType() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("schema_s", 4L);
		// Choosing scheme 4 also fills in its dimension, id 1.
		assertEquals(1L, ((DynamicObject) form.getValue("dimension_s")).getPkValue());
		assertEquals(List.of("role0", "role1", "scheme"), items(form, "showkeycols").subList(0, 3));
		assertEquals(List.of("客户", "销售组织"), itemCaptions(form, "sumkeycols").subList(0, 2));
		// Indexes 11 and 12 come right after the 2 role keys and the 9 fixed keys. For scheme 4
		// these are amount columns; for scheme 5 the first of them is the measure unit quantity
		// key.
		assertEquals(List.of("originalcurrency_amt", "convertedcurrency_amt"), items(form, "showkeycols").subList(11, 13));
		assertEquals(List.of("original_amt", "converted_amt"), items(form, "showqtycols"));
		assertEquals("original_amt,converted_amt,", form.getValue("showqtycols"));
		assertEquals("销售组织", form.getCaption("role1_s"));
		// The common filter grid offers only billno.
		assertEquals(List.of(Map.of("fieldName", "billno")), ((FilterGrid) form.getControl("commonfs")).getFilterColumns());

		form.set("schema_s", 5L);
		assertEquals("measureunit_qty", items(form, "showkeycols").get(11));
		assertEquals(List.of("converted_qty"), items(form, "showqtycols"));
	}

	@Test
	void changingShownKeysNarrowsAndPrunesTheSumColumns() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("schema_s", 4L);
		form.set("sumkeycols", ",role1,currency,billno,");
		form.set("showkeycols", "role1,currency,");
		// The sum keys are narrowed to the keys still shown, so billno drops out. The sum value
		// keeps a comma at both ends.
		assertEquals(List.of("role1", "currency"), items(form, "sumkeycols"));
		assertEquals(List.of("销售组织", "币种"), itemCaptions(form, "sumkeycols"));
		assertEquals(",role1,currency,", form.getValue("sumkeycols"));
		form.set("showkeycols", "billno,");
		// Once none of the sum keys is shown any longer, the sum combo value becomes null.
		assertNull(form.getValue("sumkeycols"));
	}

	@Test
	void schemePickerOffersAuditedSchemesOfItsCheckTypesInPermittedOrgs() {
		ReportForm form = ReportForm.open(FORM_ID);
		assertEquals(List.of(4L), ids(form.f7("schema_s")));
		Store.get("bos_user", 1L).set("permorgs", new MulBasedataDynamicObjectCollection());
		// Emptying the current user's permorgs in the store widens the offered schemes from just 4
		// to 4 and 5.
		assertEquals(List.of(4L, 5L), ids(form.f7("schema_s")));
		// A role picker adds no filter while no scheme is chosen.
		assertEquals(List.of(101L, 102L, 103L, 104L), ids(form.f7("role0_s")));
	}

	@Test
	void queryPassesTheFiltersAndAddsRoleColumnsOnce() {
		ReportForm form = ReportForm.open(FORM_ID);
		// A query without a scheme is refused and shows a tip.
		assertFalse(form.query());
		assertEquals("请指定信控方案。", lastTip(form));
		form.set("schema_s", 4L);
		form.set("role0_s", List.of(101L));
		form.set("direction_s", "in");
		assertTrue(form.query());
		Map<String, Object> custom = form.getLastQueryParam().getCustomParam();
		assertEquals(4L, ((DynamicObject) custom.get("scheme")).getPkValue());
		assertEquals(1L, ((DynamicObject) custom.get("dimension")).getPkValue());
		assertEquals(1L, ((DynamicObject) custom.get("currency")).getPkValue());
		assertEquals("in", custom.get("direction"));
		assertEquals(List.of(101L), custom.get("role0"));
		// A role with no chosen values is still passed, as an empty list.
		assertEquals(List.of(), custom.get("role1"));
		// Only the scheme and the chosen role values become page filters; direction travels as a
		// custom parameter only.
		assertEquals(List.of("scheme = 4", "role0 in [101]"), pageFilters(form));
		assertTrue(form.query());
		// A second query gives the same filters, and the role columns are added only once, so the
		// count stays at 14.
		assertEquals(List.of("scheme = 4", "role0 in [101]"), pageFilters(form));
		assertEquals(List.of("scheme", "role0", "role1", "billkey"), columns(form).subList(0, 4));
		assertEquals(14, columns(form).size());
	}

	@Test
	void refreshRunsOnlyForTheDimensionOfTheLastQuery() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("schema_s", 4L);
		// Refresh is refused until a query has run. Switching to scheme 3 afterwards refuses it
		// again.
		assertFalse(form.refresh());
		assertEquals("信控维度发生变化，请重新查询。", lastTip(form));
		form.query();
		assertTrue(form.refresh());
		form.set("schema_s", 3L);
		assertFalse(form.refresh());
	}

	@Test
	void clickingARowOpensItsBillReadOnlyInANewTab() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("schema_s", 4L);
		// handRows supplies the rows the query returns. The click then opens the form named by
		// billkey, with billid as a text pk.
		form.handRows(List.of(Map.of("billkey", "bos_demobill", "billid", 1001L)));
		form.query();
		form.click(0);
		BillShowParameter shown = (BillShowParameter) form.getShownForms().get(0);
		assertEquals("bos_demobill", shown.getFormId());
		assertEquals("1001", shown.getPkId());
		assertEquals(OperationStatus.VIEW, shown.getStatus());
		assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
		assertTrue(shown.isHasRight());
	}

	@Test
	void restoringSavedValuesKeepsTheModelsSchemeAndReloadsRoles() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.restore(saved("schema_s", 4L, "role1_s", List.of(2L, 999L)));
		// Role value 999 is dropped on restore, and only 2 is kept.
		assertEquals(List.of(2L), linked(form, "role1_s"));
		assertEquals("销售组织", form.getCaption("role1_s"));
		assertTrue(form.isVisible("role1_s"));
		assertFalse(form.isVisible("role2_s"));
	}
}
