/*
 * Inserts rows through EntitySetup on H2 and checks what lands in the users table and in the
 * scenario context. The cases cover resolved variables and function forms, blank cells, quoted
 * strings, and values captured with >name and <column pairs. Other tests cover the zone used for
 * @time(now), capture on a table that yields no generated key, and rejection of an unknown entity
 * or an all-blank row.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.TestSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Timestamp;

import static ai.dralavik.core.TestSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntitySetupTest extends EntityFixture {

    @BeforeEach
    void h2() throws Exception {
        useDatabase("h2");
    }

    @Test
    void insertsRowsAndStoresTheirValues() throws Exception {
        // domain is spliced inside a string with ${}, while score fills a whole cell with $.
        context.putObject("domain", "shop.test");
        context.putObject("score", 2.5);

        // The rows give the same kinds of value once as function forms and once as plain text.
        // Columns are captured by column name (user_name) in one row and by field name (userName)
        // in the other. Both rows capture into id and name, so the last row's values win, which is
        // why id is 2 and name is bob.
        setup.setup("user", table(
                "| userName | email        | balance | active | birthDate         | wakeTime             | created_at                 | score  | >id | >name      |",
                "| ann      | ann@${domain} | 10.50  | false  | @date(2000-01-02) | @localtime(07:30:00) | @time(2024-01-01T10:00:00) | $score | <id | <user_name |",
                "| \"bob\"  |              |         |        | 2001-02-03        | 08:15:00             | 2024-02-01 09:00:00        | 1      | <id | <userName  |"));

        assertEquals(2L, context.get("id"));
        assertEquals("bob", context.get("name"));
        assertEquals("ann@shop.test", TestSupport.queryValue("h2", "SELECT email FROM users WHERE id = 1"));
        // bob's blank balance is stored as 0.00.
        assertEquals(new BigDecimal("0.00"), TestSupport.queryValue("h2", "SELECT balance FROM users WHERE id = 2"));
        // bob's blank active cell is stored as true.
        assertEquals(Boolean.TRUE, TestSupport.queryValue("h2", "SELECT active FROM users WHERE id = 2"));
        // $score keeps its Double value, so ann's score is exactly 2.5.
        assertEquals(2.5, TestSupport.queryValue("h2", "SELECT score FROM users WHERE id = 1"));
        // The space-separated text form is stored as the same timestamp as the ISO form.
        assertEquals(Timestamp.valueOf("2024-02-01 09:00:00"), TestSupport.queryValue("h2", "SELECT created_at FROM users WHERE id = 2"));
    }

    @Test
    void storesNowInItsOwnZoneAndFindsItByKey() throws Exception {
        new TimeControl(resolver).setTime("@time(2024-05-01T09:00:00+08:00)");

        setup.setup("user", table("| userName | createdAt  |", "| ann | @time(now) |"));

        // created_at holds 09:00, the wall time at the +08:00 offset set above, and the @time(now)
        // lookup below matches the same value.
        assertEquals(Timestamp.valueOf("2024-05-01 09:00:00"), TestSupport.queryValue("h2", "SELECT created_at FROM users WHERE id = 1"));
        validate.assertExists("user", table("| id | createdAt  |", "| 1  | @time(now) |"));
    }

    @Test
    void readsBackRowsWithoutAGeneratedKey() throws Exception {
        setup.setup("orderItem", table("| orderId | sku | >qty |", "| 5 | A1 | <qty |"));

        // Capture still works on orderItem, and qty comes back from the row as the Integer 1.
        assertEquals(1, context.get("qty"));
    }

    @Test
    void rejectsUnknownEntitiesAndEmptyRows() {
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> setup.setup("invoice", table("| id |", "| 1 |")));
        // The message lists the three known entity names.
        assertTrue(unknown.getMessage().contains("[user, order, orderItem]"), unknown.getMessage());
        // A row whose every cell is blank is rejected.
        assertThrows(IllegalArgumentException.class, () -> setup.setup("user", table("| userName | email |", "| | |")));
    }
}
