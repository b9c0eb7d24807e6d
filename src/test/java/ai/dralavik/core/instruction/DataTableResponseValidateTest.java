/*
 * Tests DataTableResponseValidate against the context's last response, an expected status and a
 * one-row table, plus the spec schema for the summary. Cells may be literals, $ variables, &
 * constraints or B: whole-body values, and > columns store response parts. Failures are
 * AssertionErrors whose message text each test checks. The last response comes from a real ApiCall
 * or is set directly with lastResponse.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.http.TestResponse;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static ai.dralavik.core.TestSupport.table;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataTableResponseValidateTest extends ApiFixture {

    private static final String ORDER = "{\"orderId\": 7, \"status\": \"new\", \"total\": 12.5, "
            + "\"items\": [{\"sku\": \"A1\", \"qty\": 2}, {\"sku\": \"B2\"}], \"createdAt\": \"2024-01-01T00:00:00Z\"}";

    /**
     * Expects an AssertionError containing the fragment and shows the full message when the
     * fragment is absent.
     */
    private void fails(String summary, String status, String message, String... rows) {
        AssertionError e = assertThrows(AssertionError.class, () -> validator.validate(summary, status, table(rows)));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void validatesTheLastCallAndStoresValues() throws Exception {
        context.putObject("state", "new");
        answer(201, Map.of("Location", List.of("/orders/7")), ORDER);
        apiCall("iso").invokeWithoutActor(table("| P:userId |", "| 1 |"), "Create order");

        // total 12.50 matches 12.5, so numbers compare by value. The quoted form H"Location" also
        // reads the header.
        validator.validate("Create order", "201", table(
                "| orderId | status | total | items[1].sku | H:Location | >id     | >where      | >body |",
                "| 7       | $state | 12.50 | B2           | /orders/7  | <orderId | <H\"Location\" | <B:   |"));

        assertEquals(7, context.get("id"));
        assertEquals("/orders/7", context.get("where"));
        // B: stores the whole body parsed into maps and lists, with qty kept as an integer.
        assertEquals(List.of(Map.of("sku", "A1", "qty", 2), Map.of("sku", "B2")), ((Map<?, ?>) context.get("body")).get("items"));
    }

    @Test
    void constraintsPassAndFailWithTheirMessages() {
        context.putObject("now", java.time.ZonedDateTime.parse("2025-01-01T00:00:00Z"));
        lastResponse(201, ORDER);
        // Constraints chain, as in &ge(1)&le(100). @time(now) reads the ZonedDateTime stored
        // above, and createdAt 2024-01-01 is before 2025-01-01.
        assertDoesNotThrow(() -> validator.validate("Create order", "201", table(
                "| orderId    | total          | status        | items[0].sku     | items      | createdAt           | items[0].qty      |",
                "| &isNotNull | &ge(1)&le(100) | &oneOf(new,paid) | &matches([A-Z]\\d) | &size(2) | &before(@time(now)) | &between(1,3)   |")));
        assertDoesNotThrow(() -> validator.validate("Create order", "201", table(
                "| status       | createdAt                        | B:                 |",
                "| &contains(ew) | &after(@time(2023-12-31T00:00:00Z)) | &hasField(orderId) |")));

        // With 12.5, &ge(1) passes and &le(5) fails, and the message names &le(5).
        fails("Create order", "201", "&le(5)", "| total         |", "| &ge(1)&le(5) |");
        fails("Create order", "201", "&oneOf(paid)", "| status       |", "| &oneOf(paid) |");
        fails("Create order", "201", "未知的約束條件: &huge", "| total |", "| &huge |");
        lastResponse(200, "{\"id\": 1, \"name\": \"ann\", \"tags\": [\"vip\", \"new\"]}");
        assertDoesNotThrow(() -> validator.validate("Get user", "200", table("| tags         |", "| &hasItem(vip) |")));
        fails("Get user", "200", "&hasItem(old)", "| tags          |", "| &hasItem(old) |");
    }

    @Test
    void valuesAndWholeBodiesAreCompared() {
        lastResponse(201, ORDER);
        // Expecting 200 against the actual 201 fails, and the message carries the whole body.
        fails("Create order", "200", ORDER, "| orderId |", "| 7 |");
        fails("Create order", "201", "預期: 8", "| orderId |", "| 8 |");
        context.putObject("state", "new");
        // The quoted "$state" is not expanded, so the literal $state is compared with new.
        fails("Create order", "201", "預期: $state", "| status |", "| \"$state\" |");
        fails("Create order", "201", "預期: {", "| B:         |", "| {\"orderId\": 7} |");
        fails("Create order", "201", "預期: abc", "| B:  |", "| abc |");

        lastResponse(200, "[{\"orderId\": 1, \"status\": \"new\"}]");
        // The body is compared as JSON, so different key order and spacing still pass.
        assertDoesNotThrow(() -> validator.validate("List orders", "200",
                table("| B:                                |", "| [{\"status\":\"new\",\"orderId\":1}] |")));
        context.putObject("next", "/orders?page=2&size=5");
        context.putObject("page", "{\"next\": \"/orders?page=2&size=5\"}");
        lastResponse(200, "{\"next\": \"/orders?page=2&size=5\"}");
        // A variable whose value contains & is still compared as plain text.
        assertDoesNotThrow(() -> validator.validate("Post note", "200", table("| next  | B:    |", "| $next | $page |")));
        lastResponse(200, "pong");
        // For Ping, a pong body with a status column passes; for Get user, a non-JSON body fails.
        assertDoesNotThrow(() -> validator.validate("Ping", "200", table("| status |", "| up |")));
        lastResponse(200, "oops");
        fails("Get user", "200", "非合法 JSON", "| id |", "| 1 |");
    }

    @Test
    void emptyBodiesPassOnlyWithoutASchema() {
        lastResponse(204, "");
        // A 204 with an empty body passes for Delete order, while a blank body for Create order
        // fails.
        assertDoesNotThrow(() -> validator.validate("Delete order", "204", table("| id |", "| 1 |")));
        lastResponse(201, " ");
        fails("Create order", "201", "實際回應內容為空", "| orderId |", "| 7 |");
    }

    @Test
    void theBodyIsCheckedAgainstTheSpecSchema() {
        // This body has a string for an integer, missing required fields at the root and in
        // items[0], a fractional qty and an undeclared field. The message lists all five problems.
        lastResponse(201, "{\"orderId\": \"7\", \"items\": [{\"qty\": 1.5}], \"extra\": true}");
        AssertionError e = assertThrows(AssertionError.class,
                () -> validator.validate("Create order", "201", table("| extra |", "| true |")));
        assertTrue(e.getMessage().contains("路徑 $.orderId 型別不符：schema 定義為 integer，實際為 string"), e.getMessage());
        assertTrue(e.getMessage().contains("缺少必填欄位 'status'"));
        assertTrue(e.getMessage().contains("路徑 $.items[0] 缺少必填欄位 'sku'"));
        assertTrue(e.getMessage().contains("路徑 $.items[0].qty 型別不符"));
        assertTrue(e.getMessage().contains("schema 未定義的欄位 'extra'"));
    }

    @Test
    void withoutAPriorCallThereIsNothingToValidate() {
        // With no last response the call throws IllegalStateException; with a 500 and a null table
        // it fails with AssertionError.
        assertThrows(IllegalStateException.class, () -> validator.validate("Ping", "200", table("| a |", "| 1 |")));
        context.setLastResponse(new TestResponse(500, Map.of(), ""));
        assertThrows(AssertionError.class, () -> validator.validate("Ping", "200", (io.cucumber.datatable.DataTable) null));
    }
}
