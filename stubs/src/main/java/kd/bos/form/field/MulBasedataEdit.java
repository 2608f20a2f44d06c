// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {
	public MulBasedataEdit(String key, IFormView view) {
		super(key, view);
	}
}
