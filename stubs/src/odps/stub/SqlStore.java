/*
 * Part of the stand-in of the ODPS (MaxCompute) service for local runs and tests: not the real
 * service. Runs ODPS SQL in an in-memory H2 database, one H2 schema per ODPS project. ODPS forms
 * are rewritten where H2 differs; partition columns are kept as columns marked by a comment.
 */
package odps.stub;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs ODPS statements and tunnel-style counts, reads and inserts against H2, opening a fresh
 * connection for each call through connect, which creates the project's schema on first use and
 * selects it. execute rewrites a statement's ODPS forms before running it, while schema later
 * splits the table's columns back into data and partition columns by their comment. count, rows
 * and insert bind a partition spec's values as parameters in the spec's key order, matching the
 * placeholders that where writes, and the identifiers they and schema build into SQL pass through
 * name, which admits only word characters and lowercases them.
 */
class SqlStore {

    /** The schema and rows of a SELECT, values as the tunnel's records take them. */
    static class Result {
        final TableSchema schema;
        final List<Object[]> rows;

        Result(TableSchema schema, List<Object[]> rows) {
            this.schema = schema;
            this.rows = rows;
        }
    }

    private static final String PARTITION_KEY = "partition key";
    private static final Pattern PARTITIONED = Pattern.compile("(?is)(CREATE\\s+TABLE\\s.*)\\)\\s*PARTITIONED\\s+BY\\s*\\((.*)\\)");
    private static final Pattern ALTER_PARTITION = Pattern.compile(
            "(?is)ALTER\\s+TABLE\\s+([\\w.]+)\\s+(ADD|DROP)\\s+IF\\s+(?:NOT\\s+)?EXISTS\\s+PARTITION\\s*\\((.*)\\)");
    private static final Pattern SPEC = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");

    private final String url;

    SqlStore(String url) {
        this.url = url;
    }

    /** Runs one ODPS statement in the project's schema; returns the result of a query, else null. */
    Result execute(String project, String sql) throws SQLException {
        String h2 = sql.trim();
        if (!h2.endsWith(";")) {
            throw new SQLException("Parse exception - a statement must end with ';'");
        }
        h2 = h2.substring(0, h2.length() - 1).replace("`", "");
        try (Connection c = connect(project); Statement statement = c.createStatement()) {
            Matcher m = ALTER_PARTITION.matcher(h2);
            if (m.matches()) {
                PartitionSpec spec = new PartitionSpec();
                for (Matcher kv = SPEC.matcher(m.group(3)); kv.find(); ) {
                    spec.set(kv.group(1), kv.group(2));
                }
                // A partition exists through its rows: adding one only checks the table.
                String delete = "DELETE FROM " + m.group(1) + where(spec, "ADD".equalsIgnoreCase(m.group(2)));
                try (PreparedStatement ps = prepare(c, delete, spec)) {
                    ps.executeUpdate();
                }
                return null;
            }
            if (h2.matches("(?is)CREATE\\s+TABLE\\s.*")) {
                m = PARTITIONED.matcher(h2);
                if (m.matches()) {
                    h2 = m.group(1) + ", " + String.join(" COMMENT '" + PARTITION_KEY + "', ",
                            m.group(2).split(",(?![^(]*\\))")) + " COMMENT '" + PARTITION_KEY + "')";
                }
                h2 = h2.replaceAll("(?i)\\bSTRING\\b", "VARCHAR").replaceAll("(?i)\\bDATETIME\\b", "TIMESTAMP");
            }
            h2 = h2.replaceFirst("(?is)^INSERT\\s+INTO\\s+TABLE\\s", "INSERT INTO ");
            if (!statement.execute(h2)) {
                return null;
            }
            ResultSet rs = statement.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            TableSchema schema = new TableSchema();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                schema.addColumn(new Column(md.getColumnLabel(i).toLowerCase(), type(md.getColumnType(i))));
            }
            return new Result(schema, rows(rs, schema));
        }
    }

    /** The table's columns, and its partition keys as partition columns. */
    TableSchema schema(String project, String table) throws SQLException {
        TableSchema schema = new TableSchema();
        try (Connection c = connect(project);
             ResultSet rs = c.getMetaData().getColumns(null, name(project), name(table), null)) {
            while (rs.next()) {
                Column column = new Column(rs.getString("COLUMN_NAME"), type(rs.getInt("DATA_TYPE")));
                if (PARTITION_KEY.equals(rs.getString("REMARKS"))) {
                    schema.addPartitionColumn(column);
                } else {
                    schema.addColumn(column);
                }
            }
        }
        if (schema.getColumns().isEmpty()) {
            throw new SQLException("Table not found: " + project + "." + table);
        }
        return schema;
    }

    long count(String project, String table, PartitionSpec partition) throws SQLException {
        try (Connection c = connect(project);
             PreparedStatement ps = prepare(c, "SELECT COUNT(*) FROM " + qualified(project, table) + where(partition, false), partition);
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Rows [start, start + count) of the table or partition, in insertion order. */
    List<Object[]> rows(String project, String table, PartitionSpec partition, TableSchema schema,
                        long start, long count) throws SQLException {
        String sql = "SELECT " + String.join(", ", columns(schema)) + " FROM " + qualified(project, table)
                + where(partition, false) + " ORDER BY _ROWID_ LIMIT ? OFFSET ?";
        try (Connection c = connect(project); PreparedStatement ps = prepare(c, sql, partition)) {
            int keys = partition == null ? 0 : partition.keys().size();
            ps.setLong(keys + 1, count);
            ps.setLong(keys + 2, start);
            try (ResultSet rs = ps.executeQuery()) {
                return rows(rs, schema);
            }
        }
    }

    /** Inserts the records, with the partition's values, in one transaction. */
    void insert(String project, String table, PartitionSpec partition, TableSchema schema,
                List<Record> records) throws SQLException {
        List<String> columns = columns(schema);
        int width = columns.size();
        if (partition != null) {
            for (String key : partition.keys()) {
                columns.add(name(key));
            }
        }
        String sql = "INSERT INTO " + qualified(project, table) + " (" + String.join(", ", columns)
                + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        try (Connection c = connect(project); PreparedStatement ps = c.prepareStatement(sql)) {
            c.setAutoCommit(false);
            for (Record record : records) {
                for (int i = 0; i < width; i++) {
                    Object v = record.get(i);
                    if (v instanceof byte[]) {
                        v = new String((byte[]) v, StandardCharsets.UTF_8);
                    } else if (v instanceof ZonedDateTime) {
                        v = Timestamp.from(((ZonedDateTime) v).toInstant());
                    } else if (v instanceof Date) {
                        v = new Timestamp(((Date) v).getTime());
                    }
                    ps.setObject(i + 1, v);
                }
                for (int i = width; i < columns.size(); i++) {
                    ps.setString(i + 1, partition.get(columns.get(i)));
                }
                ps.addBatch();
            }
            ps.executeBatch();
            c.commit();
        }
    }

    private static List<String> columns(TableSchema schema) throws SQLException {
        List<String> columns = new ArrayList<>();
        for (Column column : schema.getColumns()) {
            columns.add(name(column.getName()));
        }
        return columns;
    }

    private Connection connect(String project) throws SQLException {
        Connection c = DriverManager.getConnection(url);
        try (Statement statement = c.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS " + name(project));
            statement.execute("SET SCHEMA " + name(project));
        }
        return c;
    }

    /** " WHERE k1 = ? AND …" for the spec's keys, or nothing; never with a partition matches none. */
    private static String where(PartitionSpec partition, boolean never) throws SQLException {
        List<String> terms = new ArrayList<>();
        if (partition != null) {
            for (String key : partition.keys()) {
                terms.add(name(key) + " = ?");
            }
        }
        if (never) {
            terms.add("1 = 0");
        }
        return terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms);
    }

    private static PreparedStatement prepare(Connection c, String sql, PartitionSpec partition) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (partition != null) {
            int i = 0;
            for (String key : partition.keys()) {
                ps.setString(++i, partition.get(key));
            }
        }
        return ps;
    }

    private static String qualified(String project, String table) throws SQLException {
        return name(project) + "." + name(table);
    }

    /** An identifier of the request, checked before it goes into SQL. */
    private static String name(String identifier) throws SQLException {
        if (!identifier.matches("\\w+")) {
            throw new SQLException("Invalid name: " + identifier);
        }
        return identifier.toLowerCase();
    }

    private static List<Object[]> rows(ResultSet rs, TableSchema schema) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[schema.getColumns().size()];
            for (int i = 0; i < row.length; i++) {
                Object v = rs.getObject(i + 1);
                switch (schema.getColumn(i).getTypeInfo().getOdpsType()) {
                    case BIGINT:
                        row[i] = v == null ? null : ((Number) v).longValue();
                        break;
                    case DOUBLE:
                        row[i] = v == null ? null : ((Number) v).doubleValue();
                        break;
                    case DATETIME:
                        row[i] = v == null ? null : new Date(rs.getTimestamp(i + 1).getTime());
                        break;
                    case DECIMAL:
                        row[i] = rs.getBigDecimal(i + 1);
                        break;
                    case STRING:
                        row[i] = rs.getString(i + 1);
                        break;
                    default:
                        row[i] = v;
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static OdpsType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return OdpsType.BIGINT;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return OdpsType.DOUBLE;
            case Types.BOOLEAN:
            case Types.BIT:
                return OdpsType.BOOLEAN;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.DATE:
                return OdpsType.DATETIME;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return OdpsType.DECIMAL;
            default:
                return OdpsType.STRING;
        }
    }
}
