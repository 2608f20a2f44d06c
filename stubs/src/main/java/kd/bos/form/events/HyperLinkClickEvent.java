// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, int rowIndex) {
		super(source);
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
