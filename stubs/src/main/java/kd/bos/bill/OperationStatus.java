// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW;
}
