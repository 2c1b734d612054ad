/*
 * Stand-in for the platform's database access: one shared JDBC connection to the URL of the system
 * property "host.db.url" (an in-memory H2 database by default); the schema /perm-schema.sql of the
 * classpath is run on it at first use.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import org.h2.tools.RunScript;

public final class DB {
    private static Connection connection;

    private DB() {
    }

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(
                        System.getProperty("host.db.url", "jdbc:h2:mem:perm;DB_CLOSE_DELAY=-1"));
                runSchema();
            } catch (SQLException e) {
                throw sqlError(e);
            }
        }
        return connection;
    }

    /** Drops every table and runs the schema again. */
    public static synchronized void reset() {
        try (Statement st = getConnection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            runSchema();
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    private static void runSchema() throws SQLException {
        try (Reader reader = new InputStreamReader(DB.class.getResourceAsStream("/perm-schema.sql"),
                StandardCharsets.UTF_8)) {
            RunScript.execute(connection, reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The route argument is ignored in this stub, and every statement runs on the one shared
     * connection, unlike the platform, where the route picks the database the statement goes to.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw sqlError(e);
        }
    }

    /** Binds the parameters' values in order. */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, Arrays.stream(params).map(SqlParameter::getValue).toArray(), handler);
    }

    /**
     * The algoKey argument is ignored in this stub.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** All rows read into a DataSet; field names are the column labels. params may be null. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                fields.add(md.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        });
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static KDException sqlError(Exception e) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage());
    }
}
