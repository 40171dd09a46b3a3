/* Stand-in for the host platform's data set row. */
package kd.bos.algo;

public interface Row {
    Object get(String field);

    String getString(String field);
}
