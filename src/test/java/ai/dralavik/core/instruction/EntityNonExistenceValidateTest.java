/*
 * Checks that assertNotExists passes when no user row matches the given cells, and fails with a
 * message naming the matched condition when one does. Each test starts from the fixture's two H2
 * users: ann with id 1 and bob with id 2.
 */
package ai.dralavik.core.instruction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static ai.dralavik.core.TestSupport.table;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityNonExistenceValidateTest extends EntityFixture {

    @BeforeEach
    void twoUsers() throws Exception {
        h2WithTwoUsers();
    }

    @Test
    void nonExistencePassesUnlessARowMatches() {
        // Id 99 matches neither inserted row, so the check passes.
        assertDoesNotThrow(() -> nonExistence.assertNotExists("user", table("| id |", "| 99 |")));
        // ann exists but is active, so the combined condition finds no row.
        assertDoesNotThrow(() -> nonExistence.assertNotExists("user", table("| userName | active |", "| ann | false |")));

        AssertionError byKey = assertThrows(AssertionError.class,
                () -> nonExistence.assertNotExists("user", table("| id     |", "| $annId |")));
        // $annId resolves to 1, and the message shows the condition with that resolved value.
        assertTrue(byKey.getMessage().contains("user with {id=1} should not exist"), byKey.getMessage());
        AssertionError byCells = assertThrows(AssertionError.class,
                () -> nonExistence.assertNotExists("user", table("| userName | balance |", "| bob | &ge(1) |")));
        // The message names only the plain userName cell, under its column name user_name, and
        // leaves out the matcher cell.
        assertTrue(byCells.getMessage().contains("user with {user_name=bob} should not exist"), byCells.getMessage());
        // A row whose only cell is blank also ends in an AssertionError.
        assertThrows(AssertionError.class, () -> nonExistence.assertNotExists("user", table("| userName |", "|  |")));
    }
}
