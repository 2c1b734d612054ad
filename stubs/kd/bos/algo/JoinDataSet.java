/*
 * Stand-in for the platform's join of two data sets: rows whose key fields are equal (null keys
 * never match); a left or right join also keeps the unmatched rows of that side, with nulls for the
 * other side. The result has the selected left fields, then the selected right fields.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final boolean keepRight;
    private String leftField;
    private String rightField;
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft, boolean keepRight) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.keepRight = keepRight;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        int l = left.index(leftField);
        int r = right.index(rightField);
        Map<String, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] b : right.rows) {
            if (b[r] != null) {
                rightByKey.computeIfAbsent(b[r].toString(), k -> new ArrayList<>()).add(b);
            }
        }
        List<Object[]> out = new ArrayList<>();
        Set<Object[]> matchedRight = new HashSet<>(); // arrays hash by identity
        for (Object[] a : left.rows) {
            List<Object[]> matches = a[l] == null ? null : rightByKey.get(a[l].toString());
            if (matches != null) {
                for (Object[] b : matches) {
                    out.add(row(a, b));
                    matchedRight.add(b);
                }
            } else if (keepLeft) {
                out.add(row(a, null));
            }
        }
        if (keepRight) {
            for (Object[] b : right.rows) {
                if (!matchedRight.contains(b)) {
                    out.add(row(null, b));
                }
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(leftFields));
        fields.addAll(Arrays.asList(rightFields));
        return new DataSet(fields, out);
    }

    private Object[] row(Object[] a, Object[] b) {
        Object[] row = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            row[i] = a == null ? null : a[left.index(leftFields[i])];
        }
        for (int i = 0; i < rightFields.length; i++) {
            row[leftFields.length + i] = b == null ? null : b[right.index(rightFields[i])];
        }
        return row;
    }
}
