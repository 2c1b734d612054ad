/* Stand-in for the platform's database routes: every route reaches the one database of DB. */
package kd.bos.db;

public final class DBRoute {
    public static final DBRoute meta = new DBRoute();
    public static final DBRoute permission = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute base = new DBRoute();

    private DBRoute() {
    }
}
