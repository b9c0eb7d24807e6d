/*
 * Runs setup, validate and non-existence checks against schemas read for postgresql, mysql and
 * mssql, and checks how each server stores values and hands back generated ids. The PostgreSQL
 * test writes dotted and indexed columns into a JSON column named meta and reads them back with
 * plain SQL. The MariaDB test feeds a generated user id into an order row. The SQL Server test
 * gives an explicit id and gets the generated one back instead.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.TestSupport;

import org.junit.jupiter.api.Test;

import static ai.dralavik.core.TestSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One pass of the entity jobs on each server: PostgreSQL, MariaDB, and SQL Server as H2 in its mode. */
class EntityServersTest extends EntityFixture {

    @Test
    void postgresStoresAndReadsJsonPaths() throws Exception {
        useDatabase("postgresql");
        // Fixing the clock makes @date(now) in the meta.since cell resolve to 2024-05-01, which
        // the second query reads back.
        new TimeControl(resolver).setTime("@time(2024-05-01T09:00:00Z)");

        // Every meta.* column lands inside the meta JSON value, including the indexed tags[0]
        // entries. The >userId cell paired with <id stores the new row's id as userId for the key
        // lookup below.
        setup.setup("user", table(
                "| userName | meta.color | meta.tags[0].id | meta.tags[0].name | meta.size | meta.since | meta.motto         | >userId |",
                "| ann      | red        | 5               | vip               | 3         | @date(now) | say \"hi\" in C:\\ | <id     |"));

        assertEquals("red", TestSupport.queryValue("postgresql", "SELECT meta->>'color' FROM pg_users"));
        assertEquals("2024-05-01", TestSupport.queryValue("postgresql", "SELECT meta->>'since' FROM pg_users"));
        // The embedded quotes and the trailing backslash come back unchanged from the stored JSON
        // string.
        assertEquals("say \"hi\" in C:\\", TestSupport.queryValue("postgresql", "SELECT meta->>'motto' FROM pg_users"));
        validate.assertExists("user", table(
                "| id      | userName | meta.color | meta.tags[0].id | meta.tags[0].name | [\"meta.size\"] |",
                "| $userId | ann      | red        | 5               | vip               | 3               |"));
        // balance and active were never set in setup, yet they must read back as 0 and true.
        validate.assertExists("user", table("| userName | balance | active |", "| ann | 0 | true |"));
        nonExistence.assertNotExists("user", table("| userName | active |", "| ann | false |"));
        AssertionError e = assertThrows(AssertionError.class,
                () -> validate.assertExists("user", table("| userName | meta.tags[0].id |", "| ann | 6 |")));
        // A mismatch inside the JSON is reported with the entity-qualified path and both the
        // expected and actual values.
        assertTrue(e.getMessage().contains("[user.meta.tags[0].id] expect: [6], actual: [5]"), e.getMessage());
    }

    @Test
    void mariaDbQuotesWithBackticksAndReadsTheGeneratedId() throws Exception {
        useDatabase("mysql");

        setup.setup("user", table("| userName | balance | >userId |", "| ann | 4.25 | <id |"));
        // The order row takes $userId from the user insert, so the two setups must run in this
        // order.
        setup.setup("order", table("| userId  | >orderId |", "| $userId | <id      |"));

        // The captured key is some Number type, so it is compared through longValue.
        assertEquals(1L, ((Number) context.get("orderId")).longValue());
        validate.assertExists("order", table("| id       | userId  | status |", "| $orderId | $userId | new    |"));
        // Here active is matched as 1, where the PostgreSQL test matches it as true.
        validate.assertExists("user", table("| userName | balance | active |", "| ann | 4.25 | 1 |"));
    }

    @Test
    void sqlServerLeavesTheIdentityColumnOut() throws Exception {
        useDatabase("mssql");

        // The id cell 99 is given, yet userId comes back as 1, because the identity column is left
        // out of the insert.
        setup.setup("user", table("| id | userName | createdAt           | >userId |", "| 99 | ann | 2024-01-01 10:00:00 | <id |"));

        assertEquals(1L, context.get("userId"));
        // createdAt was written with a space and is matched here in ISO form with a T.
        validate.assertExists("user", table(
                "| id      | userName | active | createdAt           |",
                "| $userId | ann      | 1      | 2024-01-01T10:00:00 |"));
    }
}
