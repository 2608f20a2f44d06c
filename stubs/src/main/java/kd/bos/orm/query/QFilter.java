// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition evaluated in memory. A path may go through base data ("scheme.checktype.number") and
 * entries ("entry.e_customer": any entry row may match); a base data field compares by its id; a
 * numeric name such as "1" is a literal.
 */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** Adds the condition to this filter and returns this filter. */
	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public boolean test(DynamicObject obj) {
		if (!match(values(obj, property))) {
			return false;
		}
		for (QFilter filter : ands) {
			if (!filter.test(obj)) {
				return false;
			}
		}
		return true;
	}

	private boolean match(List<Object> candidates) {
		String op = cp.trim().toLowerCase();
		for (Object candidate : candidates) {
			switch (op) {
			case "=":
			case "!=":
				if (same(candidate, value)) {
					return "=".equals(op);
				}
				break;
			case "in":
				for (Object item : items(value)) {
					if (same(candidate, item)) {
						return true;
					}
				}
				break;
			case "<=":
				if (compare(candidate, value) <= 0) {
					return true;
				}
				break;
			case ">=":
				if (compare(candidate, value) >= 0) {
					return true;
				}
				break;
			default:
				throw new UnsupportedOperationException(cp);
			}
		}
		return "!=".equals(op);
	}

	/** The values at a path of the object: one per entry row or link row it goes through. */
	public static List<Object> values(DynamicObject obj, String path) {
		if (path.matches("-?\\d+")) {
			return Collections.<Object>singletonList(Long.valueOf(path));
		}
		List<Object> out = new ArrayList<>();
		collect(obj, path, out);
		return out;
	}

	private static void collect(DynamicObject obj, String path, List<Object> out) {
		int dot = path.indexOf('.');
		Object v = obj.get(dot < 0 ? path : path.substring(0, dot));
		List<?> nodes = v instanceof Collection ? new ArrayList<Object>((Collection<?>) v) : Collections.singletonList(v);
		for (Object node : nodes) {
			if (node instanceof DynamicObject && dot > 0) {
				collect((DynamicObject) node, path.substring(dot + 1), out);
			} else if (node instanceof DynamicObject) {
				DynamicObject o = (DynamicObject) node;
				out.add(o.getPkValue() != null ? o.getPkValue() : o.get("fbasedataid_id"));
			} else if (node != null && dot < 0) {
				out.add(node);
			}
		}
	}

	private static Collection<?> items(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Collections.singletonList(value);
	}

	private static boolean same(Object a, Object b) {
		return a != null && b != null && compare(a, b) == 0;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b) {
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	@Override
	public String toString() {
		String text = property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		for (QFilter filter : ands) {
			text += " and " + filter;
		}
		return text;
	}
}
