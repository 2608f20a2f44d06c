// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}
}
