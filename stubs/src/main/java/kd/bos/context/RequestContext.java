// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.context;

/** The current request; its user is bos_user 1 unless set otherwise. */
public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();
	private long currUserId = 1L;

	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
