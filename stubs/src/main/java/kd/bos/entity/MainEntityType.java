// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.entity;

public class MainEntityType extends EntityType {
	public MainEntityType(String name) {
		super(name);
	}
}
