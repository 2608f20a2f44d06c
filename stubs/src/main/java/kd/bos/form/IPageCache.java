// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.form;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void remove(String key);
}
