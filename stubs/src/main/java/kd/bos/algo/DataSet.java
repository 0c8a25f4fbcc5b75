// Stand-in for the host platform's data set: the rows of a query, read once by iterating or by hasNext/next.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    /** Stand-in constructor: a data set over the given rows. */
    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    /** The rows are held in memory, so there is nothing to release. */
    @Override
    public void close() {
    }
}
