/*
 * Tests that a schema read from the test resources yields a cleanup plan each database accepts.
 * The factory test pins how dialect names are matched. The run tests fill two tables, execute the
 * plan through TestSupport and check row counts and restarted ids. The PostgreSQL and SQL Server
 * tests also pin the exact SQL the plan holds.
 */
package ai.dralavik.core.dialect;

import ai.dralavik.core.TestSupport;
import ai.dralavik.core.spec.data.model.DatabaseSchema;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class CleanupPlanTest {

    @Test
    void theFactoryPicksADialectByName() {
        assertInstanceOf(H2Dialect.class, DatabaseDialectFactory.create("h2"));
        assertInstanceOf(PostgresDialect.class, DatabaseDialectFactory.create("postgres"));
        // Matching ignores case: PostgreSQL picks the same dialect as postgres.
        assertInstanceOf(PostgresDialect.class, DatabaseDialectFactory.create("PostgreSQL"));
        assertInstanceOf(MysqlDialect.class, DatabaseDialectFactory.create("mariadb"));
        assertInstanceOf(MssqlDialect.class, DatabaseDialectFactory.create("sqlserver"));
        // Unknown names such as oracle, and null, fall back to H2 instead of failing.
        assertInstanceOf(H2Dialect.class, DatabaseDialectFactory.create("oracle"));
        assertInstanceOf(H2Dialect.class, DatabaseDialectFactory.create(null));
    }

    /** Fills the tables, runs the plan and checks that they are empty and ids start again at 1. */
    private static void planEmptiesTablesAndRestartsIds(String dbType, String users, String orders) throws Exception {
        DatabaseSchema schema = TestSupport.readSchema(dbType);
        // createTables drops the tables first, so tables left behind by an earlier failed run do
        // not block creation.
        TestSupport.createTables(schema);
        try {
            // Two inserts give users ids 1 and 2, so the order row points at id 2 and the plan
            // must clear a child that references a parent. The bob insert at the end gets id 1
            // only if the counter was reset; otherwise it would get 3.
            for (int i = 0; i < 2; i++) {
                TestSupport.update(dbType, "INSERT INTO " + users + " (user_name) VALUES ('ann')");
            }
            TestSupport.update(dbType, "INSERT INTO " + orders + " (user_id) VALUES (2)");

            TestSupport.execute(schema.getCleanupPlan(), dbType);

            assertEquals(0, ((Number) TestSupport.queryValue(dbType, "SELECT COUNT(*) FROM " + users)).intValue());
            assertEquals(0, ((Number) TestSupport.queryValue(dbType, "SELECT COUNT(*) FROM " + orders)).intValue());
            TestSupport.update(dbType, "INSERT INTO " + users + " (user_name) VALUES ('bob')");
            assertEquals(1, ((Number) TestSupport.queryValue(dbType, "SELECT id FROM " + users)).intValue());
        } finally {
            // Dropping in finally leaves the shared database empty even when an assertion above
            // fails.
            TestSupport.dropTables(schema);
        }
    }

    @Test
    void theH2PlanRunsOnH2() throws Exception {
        planEmptiesTablesAndRestartsIds("h2", "users", "orders");
    }

    @Test
    void thePostgresPlanRunsOnPostgres() throws Exception {
        CleanupPlan plan = TestSupport.readSchema("postgresql").getCleanupPlan();
        assertArrayEquals(new String[] {"TRUNCATE TABLE \"public\".\"pg_users\" CASCADE",
                "ALTER SEQUENCE \"public\".\"pg_users_id_seq\" RESTART WITH 1"}, plan.getTableCleanupSql().get("pg_users"));
        // No disable step is needed here: TRUNCATE with CASCADE already clears the dependent rows.
        assertEquals(0, plan.getDisableFkSql().length);

        planEmptiesTablesAndRestartsIds("postgresql", "pg_users", "pg_orders");
    }

    @Test
    void theMysqlPlanRunsOnMariaDb() throws Exception {
        planEmptiesTablesAndRestartsIds("mysql", "my_users", "my_orders");
    }

    /**
     * Only inspects the SQL in the plan and never executes it.
     */
    @Test
    void theSqlServerPlanTogglesConstraintsAndReseeds() {
        DatabaseSchema schema = TestSupport.readSchema("mssql");
        CleanupPlan plan = schema.getCleanupPlan();

        assertArrayEquals(new String[] {"ALTER TABLE ms_users NOCHECK CONSTRAINT ALL",
                "ALTER TABLE ms_orders NOCHECK CONSTRAINT ALL"}, plan.getDisableFkSql());
        // Fixes the key order as ms_users then ms_orders, the order in which TestSupport.execute
        // runs each table's statements.
        assertEquals(List.of("ms_users", "ms_orders"), List.copyOf(plan.getTableCleanupSql().keySet()));
        Map<String, String[]> tables = plan.getTableCleanupSql();
        // DELETE keeps the identity counter, so the plan reseeds it to 0 and the next inserted row
        // gets 1.
        assertArrayEquals(new String[] {"DELETE FROM ms_users", "DBCC CHECKIDENT('ms_users', RESEED, 0)"},
                tables.get("ms_users"));
        assertArrayEquals(new String[] {"ALTER TABLE ms_users WITH CHECK CHECK CONSTRAINT ALL",
                "ALTER TABLE ms_orders WITH CHECK CHECK CONSTRAINT ALL"}, plan.getEnableFkSql());
    }
}
