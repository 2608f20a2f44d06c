// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}
}
