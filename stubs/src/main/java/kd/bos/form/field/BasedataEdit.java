// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

	public BasedataEdit(String key, IFormView view) {
		super(key, view);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		listeners.add(listener);
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return listeners;
	}

	@Override
	public void clearListeners() {
		listeners.clear();
	}
}
