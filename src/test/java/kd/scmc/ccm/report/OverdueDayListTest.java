/*
 * Tests drive the overdue-days warning list as a user would: open the form, pick a scheme, fill
 * the role filters and query, then check which filters show, the report columns and the rows. The
 * store is reloaded before each test. dueDate moves an entry's due date back a number of days, so
 * that entry either crosses its quota or stays within it. Rows are compared as
 * billno:entryseq:overdueday strings built by billRows.
 */
package kd.scmc.ccm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ReportForm;
import kd.bos.host.Store;

/** The overdue-days warning list: RptFormBasePlugin with the data plug-in OverdueDayListDataRpt. */
class OverdueDayListTest extends ReportTestSupport {
	private static final String FORM_ID = "ccm_overdueday_rpt";

	/**
	 * Changes the stored bill itself, so the next query sees the new date; row is the zero-based
	 * entry index, which the report shows as entryseq row + 1 (row 1 gives entryseq 2).
	 */
	private static void dueDate(long bill, int row, int daysAgo) {
		Store.get("bos_demobill", bill).getDynamicObjectCollection("billentry").get(row).set("duedate", daysAgo(daysAgo));
	}

	/**
	 * The i-th extra argument fills role i's filter, so passing fewer values leaves the later role
	 * filters unset; the test fails here if the form refuses the query.
	 */
	private static ReportForm queried(long scheme, Object... roleValues) {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("scheme_s", scheme);
		for (int i = 0; i < roleValues.length; i++) {
			form.set("role" + i + "_s", roleValues[i]);
		}
		assertTrue(form.query());
		return form;
	}

	/**
	 * For example B1:2:31 is the second entry of bill B1, 31 days past its due date.
	 */
	private static List<String> billRows(ReportForm form) {
		return rows(form).stream().map(r -> r.get("billno") + ":" + r.get("entryseq") + ":" + r.get("overdueday")).toList();
	}

	@Test
	void openingHidesEveryRoleFilterAndTheDimensionValue() {
		ReportForm form = ReportForm.open(FORM_ID);
		for (String key : List.of("role0_s", "role1_s", "role2_s", "role3_s", "dimensionvalue_s")) {
			assertFalse(form.isVisible(key), key);
		}
		assertTrue(form.isVisible("scheme_s"));
	}

	@Test
	void choosingASchemeCopiesItsSettingsAndShowsOneCaptionedFilterPerRole() {
		ReportForm form = ReportForm.open(FORM_ID);
		// Scheme 1 has two roles, customer and sales organisation, so two filters show with those
		// captions and the other two stay hidden.
		form.set("scheme_s", 1L);
		form.set("role0_s", List.of(101L));
		assertEquals(1L, ((DynamicObject) form.getValue("dimension_s")).getPkValue());
		assertEquals("01", form.getValue("orgfunc_s"));
		assertEquals(1L, ((DynamicObject) form.getValue("currency_s")).getPkValue());
		assertEquals(List.of(true, true, false, false),
				List.of(form.isVisible("role0_s"), form.isVisible("role1_s"), form.isVisible("role2_s"), form.isVisible("role3_s")));
		assertEquals("客户", form.getCaption("role0_s"));
		assertEquals("销售组织", form.getCaption("role1_s"));
		assertFalse(form.isVisible("dimensionvalue_s"));

		// Switching to scheme 3 empties role0's earlier value, recaptions it as a unified code and
		// hides role1.
		form.set("scheme_s", 3L);
		assertEquals(List.of(), linked(form, "role0_s"));
		assertEquals("统一代码", form.getCaption("role0_s"));
		assertFalse(form.isVisible("role1_s"));
		// Clearing the scheme also clears the copied dimension and hides the role filters again.
		form.set("scheme_s", null);
		assertNull(form.getValue("dimension_s"));
		assertFalse(form.isVisible("role0_s"));
	}

	@Test
	void rolePickersListTheBaseDataTheSchemesMainOrgMayUse() {
		ReportForm form = ReportForm.open(FORM_ID);
		// Before a scheme is chosen the picker offers every customer; scheme 1 narrows it to 101
		// and 102.
		assertEquals(List.of(101L, 102L, 103L, 104L), ids(form.f7("role0_s")));
		form.set("scheme_s", 1L);
		assertEquals(List.of(101L, 102L), ids(form.f7("role0_s")));
		// Orgs have no use-org field: the status condition alone applies, on the rebound base data.
		assertEquals(List.of(1L, 2L), ids(form.f7("role1_s")));
	}

	@Test
	void queryNeedsASchemeAndAddsOneRoleColumnPerRoleAfterTheSchemeColumn() {
		ReportForm form = ReportForm.open(FORM_ID);
		// With no scheme the query is refused and a tip asks for one.
		assertFalse(form.query());
		assertEquals("请指定信控方案。", lastTip(form));

		form.set("scheme_s", 1L);
		// Querying twice must not add the role columns twice: there are still 14 columns
		// afterwards.
		assertTrue(form.query());
		assertTrue(form.query());
		assertEquals(List.of("scheme", "role0", "role1", "billkey"), columns(form).subList(0, 4));
		assertEquals(14, columns(form).size());
		assertEquals("销售组织", column(form, "role1").getCaption().getLocaleValue());
		assertEquals("bos_org", column(form, "role1").getEntityId());
		// These columns stay hidden from the user while overdueday shows.
		for (String hidden : List.of("sumlevel", "dimensionvalue", "unit_amt")) {
			assertTrue(column(form, hidden).isHide(), hidden);
		}
		assertFalse(column(form, "overdueday").isHide());
	}

	@Test
	void listsEntryRowsPastTheSummedQuotaOfTheActiveArchives() {
		// 101|1 has active archives of 20 and 10 days, an expired and a future one of 900; 102|1 has 10.
		dueDate(1001, 0, 30);
		dueDate(1001, 1, 31);
		dueDate(1002, 1, 11);
		dueDate(1003, 0, 100);
		// With a quota of 30 for 101|1, B1's first entry at exactly 30 days gives no row and its
		// second at 31 does, so a row needs strictly more days than the summed quota. B2's second
		// entry at 11 passes 102|1's 10. Bill 1003 at 100 days gives no row.
		ReportForm form = queried(1L, List.of(101L, 102L, 103L), List.of(1L, 2L));
		assertEquals(List.of("B1:2:31", "B2:2:11"), billRows(form));

		// The row carries the scheme, the bill entity and id, the bill's auditor, and each role's
		// entity type and value; dimensionvalue joins the role ids with |, here 101 then 1.
		DynamicObject row = rows(form).get(0);
		assertEquals(1L, row.getDynamicObject("scheme").getPkValue());
		assertEquals("bos_demobill", row.getDynamicObject("billkey").getPkValue());
		assertEquals(1001L, row.get("billid"));
		assertEquals(BigDecimal.ZERO, row.get("overdueamount"));
		assertEquals(1L, row.getDynamicObject("auditor").getPkValue());
		assertEquals(1, row.get("sumlevel"));
		assertEquals("101|1", row.get("dimensionvalue"));
		assertEquals("bd_customer", row.get("role0_type"));
		assertEquals(101L, row.getDynamicObject("role0").getPkValue());
		assertEquals("bos_org", row.get("role1_type"));
		assertEquals(1L, row.getDynamicObject("role1").getPkValue());
	}

	@Test
	void onlyArchivesOfTheChosenRoleValuesCount() {
		dueDate(1001, 1, 31);
		dueDate(1002, 1, 11);
		// Only 102 is chosen, so B1's entry at 31 days gives no row even though it is past 101|1's
		// quota of 30.
		assertEquals(List.of("B2:2:11"), billRows(queried(1L, List.of(102L), List.of(1L))));
		assertEquals(List.of(), billRows(queried(5L, List.of(101L), List.of(1L))));
		// Leaving role1 unset gives no rows at all instead of ignoring that role.
		assertEquals(List.of(), billRows(queried(1L, List.of(101L, 102L))));
	}

	@Test
	void aHeaderCalculateDateGivesOneRowPerBillWithEntrySeqMinusOne() {
		// Scheme 2 counts from the header's audit date, so a listed bill gives one row with
		// entryseq -1; only B1 is listed, although both bills were audited 11 days ago.
		Store.get("bos_demobill", 1001L).set("auditdate", daysAgo(11));
		Store.get("bos_demobill", 1002L).set("auditdate", daysAgo(11));
		assertEquals(List.of("B1:-1:11"), billRows(queried(2L, List.of(101L, 102L), List.of(1L))));
	}

	@Test
	void aUnifiedCodeRoleIsListedByTheCodeThatListsTheBillsCustomer() {
		dueDate(1001, 0, 6);
		dueDate(1001, 1, 5);
		// Scheme 3 has a single unified-code role, so dimensionvalue is just 201 with no | part.
		// B1's entry at 6 days is listed and the one at 5 is not.
		ReportForm form = queried(3L, List.of(201L));
		assertEquals(List.of("B1:1:6"), billRows(form));
		assertEquals("201", rows(form).get(0).get("dimensionvalue"));
		assertEquals("ccm_cusunicode", rows(form).get(0).get("role0_type"));
		assertEquals(201L, rows(form).get(0).getDynamicObject("role0").getPkValue());
	}

	@Test
	void refreshRunsOnlyForTheSchemeOfTheLastQuery() {
		// refresh only reruns the last query. It is refused before any query, runs after scheme 1
		// is queried, and is refused again once the scheme changes to 2.
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("scheme_s", 1L);
		assertFalse(form.refresh());
		assertEquals("信控方案发生变化，请重新查询。", lastTip(form));
		form.query();
		assertTrue(form.refresh());
		form.set("scheme_s", 2L);
		assertFalse(form.refresh());
	}

	@Test
	void restoringSavedValuesReloadsRoleValuesThatStillExist() {
		ReportForm form = ReportForm.open(FORM_ID);
		// 101 still exists and is reloaded, while 999 is dropped. role1 stays visible though
		// empty, because scheme 1 still has that role.
		form.restore(saved("scheme_s", 1L, "role0_s", List.of(101L, 999L), "role1_s", List.of(999L)));
		assertEquals(List.of(101L), linked(form, "role0_s"));
		assertEquals(List.of(), linked(form, "role1_s"));
		assertEquals("客户", form.getCaption("role0_s"));
		assertTrue(form.isVisible("role1_s"));
		assertFalse(form.isVisible("role2_s"));
	}
}
