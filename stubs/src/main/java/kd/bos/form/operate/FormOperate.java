// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.operate;

public class FormOperate {
	private final String operateKey;

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
