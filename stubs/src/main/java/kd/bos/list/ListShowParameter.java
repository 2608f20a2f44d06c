// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
