// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {
	public static boolean isEmpty(Object obj) {
		return obj == null || (obj instanceof Collection && ((Collection<?>) obj).isEmpty())
				|| (obj instanceof CharSequence && ((CharSequence) obj).length() == 0);
	}
}
