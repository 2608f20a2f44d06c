// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private LocaleString caption;

	public FieldEdit(String key, IFormView view) {
		super(key, view);
	}

	/** The field's property in the model's current entity type. */
	public IDataEntityProperty getProperty() {
		return view.getModel().getDataEntityType().getProperty(getKey());
	}

	/** The caption set on the control, else the property's display name. */
	public LocaleString getCaption() {
		return caption != null ? caption : getProperty().getDisplayName();
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}
}
