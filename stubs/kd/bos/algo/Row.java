/* Stand-in for the platform's data set row: values by field name (case-insensitive). */
package kd.bos.algo;

public class Row {
    private final DataSet dataSet;
    private final Object[] values;

    Row(DataSet dataSet, Object[] values) {
        this.dataSet = dataSet;
        this.values = values;
    }

    public Object get(String field) {
        return values[dataSet.index(field)];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
