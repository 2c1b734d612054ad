/*
 * Stand-in for the platform's data set: rows in memory, read once through a cursor. Every operation
 * works on all rows and returns a new data set with a fresh cursor. Field names are case-insensitive.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable {
    final List<String> fields;
    final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    int index(String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + field + " in " + fields);
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(this, rows.get(cursor++));
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows));
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] row : rows) {
            unique.putIfAbsent(Arrays.asList(row), row);
        }
        return new DataSet(fields, new ArrayList<>(unique.values()));
    }

    /** All rows of this set, then all of other (no duplicates removed); the fields of this set. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fields, all);
    }

    /** Sorted ascending by the fields, nulls first, numbers as numbers; equal rows keep their order. */
    public DataSet orderBy(String[] sortFields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : sortFields) {
            int i = index(field);
            order = order.thenComparing((a, b) -> compare(a[i], b[i]));
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true, false);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return new JoinDataSet(this, right, false, true);
    }

    @Override
    public void close() {
    }
}
