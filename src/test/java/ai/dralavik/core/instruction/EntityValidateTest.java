/*
 * Checks EntityValidate.assertExists against the fixture's two H2 users. A row can be found by id
 * or by its other cells, and captured columns are stored in the context. The failure cases cover
 * an unknown key, no match, several matches, a field mismatch, a numeric mismatch and a row with
 * only a matcher cell. The argument-error cases cover a header-only table and an unknown entity.
 */
package ai.dralavik.core.instruction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static ai.dralavik.core.TestSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityValidateTest extends EntityFixture {

    @BeforeEach
    void twoUsers() throws Exception {
        h2WithTwoUsers();
    }

    /**
     * Runs assertExists on user and requires the AssertionError message to contain the given text.
     */
    private void fails(String message, String... rows) {
        AssertionError e = assertThrows(AssertionError.class, () -> validate.assertExists("user", table(rows)));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void findsARowByKeyOrByItsCellsAndStoresItsValues() throws Exception {
        // The values are written differently from how they were inserted: 10.5 for 10.50, 1 for
        // true, 1.50 for 1.5, and createdAt without its .250 fraction. All of them still match.
        validate.assertExists("user", table(
                "| id      | userName | balance | active | birthDate  | wakeTime | createdAt           | score | >name    |",
                "| $annId  | ann      | 10.5    | 1      | 2000-01-02 | 07:30:00 | 2024-01-01T10:00:00 | 1.50  | <userName |"));
        assertEquals("ann", context.get("name"));

        // Without an id, the plain cells pick the row: only bob has this createdAt, and his
        // balance of 0 satisfies &le(5).
        validate.assertExists("user", table("| active | balance | createdAt                 | >bobId |",
                "| true   | &le(5)  | @time(2024-02-01T09:00:00) | <id    |"));
        assertEquals(2L, context.get("bobId"));
    }

    @Test
    void reportsMissingAmbiguousAndMismatchingRows() {
        fails("should exist", "| id | userName |", "| 99 | ann |");
        fails("找不到符合條件的user", "| userName |", "| zed |");
        // Both users are active, so this condition is ambiguous.
        fails("找到多筆user", "| active |", "| true |");
        fails("[user.userName] expect: [zed], actual: [ann]", "| id     | userName |", "| $annId | zed |");
        // $annId resolves to 1, which differs from ann's score of 1.5.
        fails("user.score 數值不匹配", "| id     | score  |", "| $annId | $annId |");
        fails("缺少查詢條件", "| balance |", "| &ge(0) |");
        // The table has a header but no data row.
        assertThrows(IllegalArgumentException.class, () -> validate.assertExists("user", table("| userName |")));
        assertThrows(IllegalArgumentException.class, () -> validate.assertExists("invoice", table("| a |", "| 1 |")));
    }
}
