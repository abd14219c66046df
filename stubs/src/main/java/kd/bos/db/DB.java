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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * SQL 执行：每个路由一个内存 H2 库，表由 kd/bos/db/schema.sql 建立；列名以小写返回。
 * 平台为实体（或实体的分录）保存的表，在每条语句前按 schema.sql 中建表语句前的 "-- entity" 行从实体存储重新填充。
 */
public class DB {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    /** 由实体存储填充的表：表名 -> {实体, 分录（没有为 null）, 选择字段 "属性 列,..."} */
    private static final Map<String, String[]> FILLED = new LinkedHashMap<>();
    private static final String SCHEMA = loadSchema();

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
        Connection conn = connection(route.getRouteKey());
        // The entity-filled tables are wiped and reloaded before every statement in this stub, so
        // rows that SQL writes into them are gone at the next call, unlike a real database, where
        // they stay until deleted.
        fill(conn);
        PreparedStatement ps = conn.prepareStatement(sql);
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

    private static String loadSchema() {
        String schema = new BufferedReader(new InputStreamReader(
                DB.class.getResourceAsStream("/kd/bos/db/schema.sql"), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
        Pattern source = Pattern.compile("^-- entity ([\\w.]+): (.+)$", Pattern.MULTILINE);
        Pattern table = Pattern.compile("CREATE TABLE (\\w+)");
        for (String ddl : schema.split(";")) {
            Matcher s = source.matcher(ddl);
            Matcher t = table.matcher(ddl);
            if (s.find() && t.find()) {
                String[] names = s.group(1).split("\\.");
                StringBuilder selector = new StringBuilder();
                for (String pair : s.group(2).split(",")) {
                    String[] columnProperty = pair.trim().split("=");
                    selector.append(selector.length() == 0 ? "" : ",").append(columnProperty[1]).append(' ')
                            .append(columnProperty[0]);
                }
                FILLED.put(t.group(1), new String[] {names[0], names.length > 1 ? names[1] : null, selector.toString()});
            }
        }
        return schema;
    }

    /** 把由实体存储填充的表换成存储的当前行；空值的列不写，取列的默认值 */
    private static void fill(Connection conn) throws SQLException {
        for (Map.Entry<String, String[]> table : FILLED.entrySet()) {
            String[] source = table.getValue();
            try (Statement st = conn.createStatement()) {
                st.execute("DELETE FROM " + table.getKey());
            }
            QFilter[] filters = source[1] == null ? null : new QFilter[] {QFilter.isNotNull(source[1] + ".id")};
            for (DynamicObject row : DataStore.query(source[0], source[2], filters, null, -1)) {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                row.getValues().forEach((column, value) -> {
                    if (value != null) {
                        columns.add(column);
                        values.add(value);
                    }
                });
                String marks = columns.stream().map(c -> "?").collect(Collectors.joining(","));
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table.getKey() + " ("
                        + String.join(",", columns) + ") VALUES (" + marks + ")")) {
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, values.get(i));
                    }
                    ps.execute();
                }
            }
        }
    }

    private static void createTables(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String ddl : SCHEMA.split(";")) {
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
