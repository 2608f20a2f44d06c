// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
	IDataModel getModel();

	<T> T getControl(String key);

	void setVisible(Boolean visible, String... keys);

	void showTipNotification(String tip);

	void updateView(String key);

	FormShowParameter getFormShowParameter();

	void showForm(FormShowParameter parameter);
}
