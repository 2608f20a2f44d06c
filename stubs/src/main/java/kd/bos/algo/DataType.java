// Stand-in for the host platform (kd.bos): only what the report plug-ins call.
package kd.bos.algo;

public enum DataType {
	LongType, StringType, IntegerType, BigDecimalType, DateType;
}
