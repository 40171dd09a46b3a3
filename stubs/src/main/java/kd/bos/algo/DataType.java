/* Stand-in for the host platform's column data types. */
package kd.bos.algo;

public enum DataType {
    StringType
}
