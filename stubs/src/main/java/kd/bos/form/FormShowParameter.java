// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form;

public class FormShowParameter {
	private String formId;
	private String appId;
	private final OpenStyle openStyle = new OpenStyle();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}
}
