/*
 * Tests the overdue report form through its filters. Choosing a dimension fills the key-column
 * choices. Choosing schemes resets the bill entities and fills the quantity columns. The pickers
 * depend on the dimension and the chosen schemes. A query passes the chosen entities and role
 * filters to the report, or is refused when a bill entity has no field mapped for a role of the
 * dimension.
 */
package kd.scmc.ccm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.ReportForm;

/** The overdue report: OverdueReportPlugin. */
class OverdueReportTest extends ReportTestSupport {
	private static final String FORM_ID = "ccm_overdue_new_rpt";

	@Test
	void choosingSchemesClearsBillEntitiesAndFillsTheQuantityColumns() {
		ReportForm form = ReportForm.open(FORM_ID);
		// Dimension 1 decides the key columns offered, with its two role columns first.
		form.set("dimension_s", 1L);
		assertEquals(List.of("role0", "role1", "orgscope", "scheme", "currency", "entryseq", "checktype"), items(form, "showkeycols"));
		form.set("billmainentity_s", List.of("bos_demobill"));
		// Picking schemes clears the bill entities chosen before them.
		form.set("schema_s", List.of(1L));
		assertEquals(List.of(), linked(form, "billmainentity_s"));
		assertEquals("quota_overdueday,overdue_overdueday,overdue_overdueamt", form.getValue("showqtycols"));
	}

	@Test
	void pickersOfferTheDimensionsOverdueSchemesAndTheirFirstStrategiesEntities() {
		ReportForm form = ReportForm.open(FORM_ID);
		// Without a dimension the entity picker gives null and a tip instead of a list.
		assertNull(form.f7("billmainentity_s"));
		assertEquals("请指定信控维度。", lastTip(form));
		form.set("dimension_s", 1L);
		assertEquals(List.of(1L, 2L, 7L, 8L), ids(form.f7("schema_s")));
		assertEquals(List.of("bos_demobill", "bos_demoorder"), ids(form.f7("billmainentity_s")));
		// Once schemes are chosen, the entities come only from them: 8 gives its entity, while 7
		// and 6 give none; 6 is not among dimension 1's schemes.
		form.set("schema_s", List.of(8L));
		assertEquals(List.of("bos_demoorder"), ids(form.f7("billmainentity_s")));
		form.set("schema_s", List.of(7L));
		assertEquals(List.of(), form.f7("billmainentity_s"));
		form.set("schema_s", List.of(6L));
		assertEquals(List.of(), form.f7("billmainentity_s"));
	}

	@Test
	void queryPassesBillEntitiesAndRoleFiltersOrRefusesAnUnmappedRole() {
		ReportForm form = ReportForm.open(FORM_ID);
		form.set("dimension_s", 2L);
		// The sample bill has no field mapped for dimension 2's unified-code role, so the query is
		// refused with a tip naming both.
		assertFalse(form.query());
		assertEquals("逾期单据“示例销售单”没有配置“统一代码”维度的字段映射，请前往“单据注册”界面进行配置。", lastTip(form));
		form.set("dimension_s", 1L);
		form.set("billmainentity_s", List.of("bos_demobill"));
		form.set("role0_s", List.of(102L));
		assertTrue(form.query());
		Map<String, Object> custom = form.getLastQueryParam().getCustomParam();
		assertEquals(Set.of("bos_demobill"), custom.get("billMainEntity"));
		assertEquals("[role0 in [102]]", custom.get("roleFilterList").toString());
		assertEquals(List.of("dimension_s = 1", "scheme.checktype.number in [KZFW002, KZFW006] and scheme.status = C", "role0 in [102]"),
				pageFilters(form));
		assertEquals("isover = '1'", form.getCellStyleRules().get(0).getCondition());
		// A second query still carries a single role filter, not two.
		assertTrue(form.query());
		assertEquals("[role0 in [102]]", form.getLastQueryParam().getCustomParam().get("roleFilterList").toString());
	}
}
