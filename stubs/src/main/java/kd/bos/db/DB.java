// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;

/**
 * SQL 执行：每个路由一个内存 H2 库，表由 kd/bos/db/schema.sql 建立；列名以小写返回。
 */
public class DB {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new SqlParameter[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        try (PreparedStatement ps = prepare(route, sql, values); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                fields.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values2 = new HashMap<>();
                for (int i = 1; i <= fields.size(); i++) {
                    values2.put(fields.get(i - 1), rs.getObject(i));
                }
                rows.add(new Row(values2));
            }
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(route.getRouteKey()).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static synchronized Connection connection(String routeKey) throws SQLException {
        Connection conn = CONNECTIONS.get(routeKey);
        if (conn == null) {
            conn = DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1", "sa", "");
            createTables(conn);
            CONNECTIONS.put(routeKey, conn);
        }
        return conn;
    }

    private static void createTables(Connection conn) throws SQLException {
        String schema = new BufferedReader(new InputStreamReader(
                DB.class.getResourceAsStream("/kd/bos/db/schema.sql"), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
        try (Statement st = conn.createStatement()) {
            for (String ddl : schema.split(";")) {
                if (!ddl.trim().isEmpty()) {
                    st.execute(ddl);
                }
            }
        }
    }

    /** 清空全部库，下次使用时按结构重建 */
    public static synchronized void reset() {
        for (Connection conn : CONNECTIONS.values()) {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                conn.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        CONNECTIONS.clear();
    }
}
