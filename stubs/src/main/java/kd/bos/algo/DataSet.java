/* Stand-in for the host platform's data set: rows read once (in a loop or one by one), then closed. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row> {
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
