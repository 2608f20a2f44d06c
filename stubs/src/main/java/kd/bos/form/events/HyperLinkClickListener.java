// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent event);
}
