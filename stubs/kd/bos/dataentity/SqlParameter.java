/* Stand-in for the platform's SQL parameter. Parameters bind by position, so only the value is kept. */
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
