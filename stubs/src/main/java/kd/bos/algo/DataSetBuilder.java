/* Stand-in for the host platform's data set builder: rows appended, then one data set. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row);
        return this;
    }

    public DataSet build() {
        Iterator<Object[]> it = new ArrayList<>(rows).iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                Object[] data = it.next();
                return new Row() {
                    @Override
                    public Object get(String field) {
                        return data[rowMeta.getFieldIndex(field)];
                    }

                    @Override
                    public String getString(String field) {
                        Object v = get(field);
                        return v == null ? null : v.toString();
                    }
                };
            }

            @Override
            public void close() {
                rows.clear();
            }
        };
    }
}
