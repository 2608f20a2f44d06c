// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 1L;
}
