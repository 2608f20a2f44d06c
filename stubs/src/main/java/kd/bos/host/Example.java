// Stand-in for the host platform (kd.bos): a short example that plays the host on a data file.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;

/**
 * Usage: [--data FILE] FORM_ID ACTION...; actions: set KEY=V[,V...] | f7 KEY | query | refresh |
 * click ROW | row K=V;K=V (adds a row to those the report engine hands a form without data plug-in) |
 * restore K=V[,V...];K=V (saved filter values).
 */
public class Example {
	private static final List<String> ACTIONS = Arrays.asList("set", "f7", "query", "refresh", "click", "row", "restore");

	public static void main(String[] args) {
		List<String> list = new ArrayList<>(Arrays.asList(args));
		String data = "data/sample.json";
		if (list.size() > 1 && "--data".equals(list.get(0))) {
			data = list.get(1);
			list = list.subList(2, list.size());
		}
		Store.load(data);
		ReportForm form = ReportForm.open(list.get(0));
		System.out.println("> open " + list.get(0));
		print(form, null);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = 1; i < list.size(); i++) {
			String action = list.get(i);
			String arg = i + 1 < list.size() && !ACTIONS.contains(list.get(i + 1)) ? list.get(++i) : "";
			System.out.println("> " + action + " " + arg);
			int tips = form.getTips().size();
			List<DynamicObject> picked = null;
			if ("set".equals(action)) {
				String[] kv = arg.split("=", 2);
				form.set(kv[0], value(form, kv[0], kv[1]));
			} else if ("f7".equals(action)) {
				picked = form.f7(arg);
				System.out.println("  picker rows: " + (picked == null ? "(cancelled)" : picked));
			} else if ("query".equals(action)) {
				System.out.println("  query ran: " + form.query());
			} else if ("refresh".equals(action)) {
				System.out.println("  refresh ran: " + form.refresh());
			} else if ("click".equals(action)) {
				form.click(Integer.parseInt(arg));
			} else if ("row".equals(action) || "restore".equals(action)) {
				Map<String, Object> values = new LinkedHashMap<>();
				for (String pair : arg.split(";")) {
					String[] kv = pair.split("=", 2);
					values.put(kv[0], "row".equals(action) ? number(kv[1]) : value(form, kv[0], kv[1]));
				}
				if ("row".equals(action)) {
					rows.add(values);
					form.handRows(rows);
				} else {
					form.restore(values);
				}
			}
			for (String tip : form.getTips().subList(tips, form.getTips().size())) {
				System.out.println("  tip: " + tip);
			}
			print(form, picked);
		}
	}

	private static Object value(ReportForm form, String key, String text) {
		IDataEntityProperty prop = form.getDataEntityType().getProperty(key);
		if (prop instanceof MulBasedataProp) {
			List<Object> ids = new ArrayList<>();
			for (String id : text.split(",")) {
				if (!id.isEmpty()) {
					ids.add(number(id));
				}
			}
			return ids;
		}
		if (text.isEmpty()) {
			return null;
		}
		return "decimal".equals(((DynamicProperty) prop).getKind()) ? new BigDecimal(text) : number(text);
	}

	private static Object shown(Object value) {
		if (value instanceof DynamicObjectCollection) {
			List<Object> objects = new ArrayList<>();
			for (DynamicObject link : (DynamicObjectCollection) value) {
				objects.add(link.get("fbasedataid"));
			}
			return objects;
		}
		return value;
	}

	private static Object number(String text) {
		return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
	}

	private static void print(ReportForm form, List<DynamicObject> picked) {
		StringBuilder fields = new StringBuilder();
		for (String key : form.getFieldKeys()) {
			if (form.isVisible(key)) {
				fields.append(' ').append(form.getCaption(key)).append('[').append(key).append("]=").append(shown(form.getValue(key)));
			}
		}
		System.out.println("  fields:" + fields);
		for (String key : form.getFieldKeys()) {
			if (form.getControl(key) instanceof ComboEdit && !((ComboEdit) form.getControl(key)).getComboItems().isEmpty()) {
				System.out.println("  combo " + key + ": " + ((ComboEdit) form.getControl(key)).getComboItems());
			}
		}
		ReportList list = form.getControl("reportlistap");
		StringBuilder columns = new StringBuilder();
		for (AbstractReportColumn c : list.getColumns()) {
			ReportColumn column = (ReportColumn) c;
			columns.append(' ').append(column.getFieldKey()).append(column.isHide() ? "(hidden)" : "");
		}
		System.out.println("  columns:" + columns);
		for (DynamicObject row : list.getRows()) {
			System.out.println("  row: " + row);
		}
		for (CellStyleRule rule : form.getCellStyleRules()) {
			System.out.println("  cell style: " + rule.getFieldKey() + " in " + rule.getForeColor() + " where " + rule.getCondition());
		}
		if (form.getLastQueryParam() != null) {
			Map<String, Object> params = new LinkedHashMap<>();
			for (Map.Entry<String, Object> param : form.getLastQueryParam().getCustomParam().entrySet()) {
				params.put(param.getKey(), shown(param.getValue()));
			}
			System.out.println("  page filters: " + form.getLastQueryParam().getFilter().getQFilters() + " custom params: " + params);
		}
		for (FormShowParameter shown : form.getShownForms()) {
			System.out.println("  form shown: " + shown.getFormId() + " pk " + ((BillShowParameter) shown).getPkId()
					+ " " + ((BillShowParameter) shown).getStatus() + " " + shown.getOpenStyle().getShowType());
		}
	}
}
