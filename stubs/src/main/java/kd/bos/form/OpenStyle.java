// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.Modal;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
