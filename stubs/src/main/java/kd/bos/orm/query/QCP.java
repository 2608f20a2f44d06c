// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.orm.query;

public class QCP {
	public static final String equals = "=";
	public static final String not_equals = "!=";
	public static final String in = "in";
}
