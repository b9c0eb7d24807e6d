package ai.dralavik.core;

import ai.dralavik.core.dialect.CleanupPlan;
import ai.dralavik.core.spec.data.EntityDdlReader;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.core.spec.data.model.TableDefinition;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;

import io.cucumber.datatable.DataTable;
import io.cucumber.datatable.DataTableTypeRegistry;
import io.cucumber.datatable.DataTableTypeRegistryTableConverter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Shared test helpers: Cucumber tables made as Cucumber makes them, and the test databases.
 * <p>
 * Each data source folder under {@code src/test/resources/db} is named after its db_type and is
 * both the DDL spec the library reads and the script the tests run. PostgreSQL and MariaDB are
 * reached through system properties with localhost defaults; H2 runs in memory, and the SQL Server
 * source runs on H2 in MSSQLServer mode.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** A table from pipe rows, e.g. {@code table("| a | b |", "| 1 | 2 |")}; an empty cell is "". */
    public static DataTable table(String... rows) {
        List<List<String>> cells = new ArrayList<>();
        for (String row : rows) {
            // A row must start and end with a pipe, since the first and last characters are cut
            // unchecked.
            String inner = row.trim().substring(1, row.trim().length() - 1);
            // Limit -1 keeps trailing empty cells: "| a | |" gives two cells, not one.
            cells.add(Arrays.stream(inner.split("\\|", -1)).map(String::trim).toList());
        }
        // Built the way Cucumber builds one, with an English locale, so cell conversion matches a
        // real run.
        return DataTable.create(cells, new DataTableTypeRegistryTableConverter(new DataTableTypeRegistry(Locale.ENGLISH)));
    }

    /** A connection to the test database for a db_type: h2, postgresql, mysql or mssql. */
    public static Connection connect(String dbType) {
        try {
            return switch (dbType) {
                case "postgresql" -> DriverManager.getConnection(
                        System.getProperty("test.pg.url", "jdbc:postgresql://localhost:5432/test"),
                        System.getProperty("test.pg.user", "postgres"),
                        System.getProperty("test.pg.password", ""));
                case "mysql" -> DriverManager.getConnection(
                        System.getProperty("test.mysql.url", "jdbc:mariadb://localhost:3306/test"),
                        System.getProperty("test.mysql.user", "root"),
                        System.getProperty("test.mysql.password", ""));
                // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; every
                // helper opens a new one, so without it the tables would vanish.
                case "mssql" -> DriverManager.getConnection(
                        "jdbc:h2:mem:mssql;MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
                // Every other db_type, h2 included, shares the one in-memory shop database.
                default -> DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1");
            };
        } catch (SQLException e) {
            // Unchecked, so switch callers need not declare SQLException.
            throw new IllegalStateException("No connection for " + dbType, e);
        }
    }

    /** Reads the data source db/{dbType} with the library's reader. */
    public static DatabaseSchema readSchema(String dbType) {
        IsaDataSourceConfig source = new IsaDataSourceConfig();
        source.setName(dbType);
        source.setResourcePath("db/" + dbType);
        source.setDbType(dbType);
        return new EntityDdlReader(source).read();
    }

    /** Drops the schema's tables and creates them again from the folder's .sql files. */
    public static void createTables(DatabaseSchema schema) throws Exception {
        // Dropping first lets a test run again after an earlier one left tables behind.
        dropTables(schema);
        // A missing db/{dbType} folder makes getResource return null and fails here; toURI needs
        // the resources on the file system.
        Path dir = Path.of(TestSupport.class.getClassLoader().getResource("db/" + schema.getDbType()).toURI());
        try (Connection conn = connect(schema.getDbType()); Statement st = conn.createStatement();
             Stream<Path> files = Files.list(dir)) {
            // Sorted by file name, so scripts run in the same order every time.
            for (Path file : files.filter(f -> f.toString().endsWith(".sql")).sorted().toList()) {
                // Statements are split on every semicolon, so scripts must not hold one inside a
                // literal or comment.
                for (String sql : Files.readString(file).split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }

    /** Drops the schema's tables, the referencing ones first. */
    public static void dropTables(DatabaseSchema schema) throws SQLException {
        // Copied first so reversing leaves the schema's own list in its order.
        List<TableDefinition> tables = new ArrayList<>(schema.getTables());
        // Relies on getTables listing referenced tables before the tables that reference them.
        java.util.Collections.reverse(tables);
        try (Connection conn = connect(schema.getDbType()); Statement st = conn.createStatement()) {
            for (TableDefinition table : tables) {
                // IF EXISTS lets this run before the tables were ever created.
                st.execute("DROP TABLE IF EXISTS " + table.getQuotedQualifiedTableName());
            }
        }
    }

    /** Runs a cleanup plan as a caller does: FK off, each table's statements, FK on. */
    public static void execute(CleanupPlan plan, String dbType) throws SQLException {
        try (Connection conn = connect(dbType); Statement st = conn.createStatement()) {
            // Order matters: checks go off before any table is emptied and back on only after the
            // last one.
            for (String sql : plan.getDisableFkSql()) {
                st.execute(sql);
            }
            for (String[] sqls : plan.getTableCleanupSql().values()) {
                for (String sql : sqls) {
                    st.execute(sql);
                }
            }
            for (String sql : plan.getEnableFkSql()) {
                st.execute(sql);
            }
        }
    }

    /** The first column of the first row of a query. */
    public static Object queryValue(String dbType, String sql) throws SQLException {
        try (Connection conn = connect(dbType); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // An empty result gives null rather than an exception.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Runs one statement. */
    public static void update(String dbType, String sql) throws SQLException {
        try (Connection conn = connect(dbType); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }
}
