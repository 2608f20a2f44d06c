// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
	private final String key;
	protected final IFormView view;

	public Control(String key, IFormView view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}

	/** The host sets up listeners afresh on each request. */
	public void clearListeners() {
	}
}
