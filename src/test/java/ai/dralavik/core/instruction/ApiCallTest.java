/*
 * Drives ApiCall against the fixture's recording adapter. Each test checks the request built from
 * a one-row data table and what the call stores back in the context. Plain headers follow the
 * spec, the prefixes P:, Q:, H: and B: force path, query, header or raw body, and > columns store
 * parts of the answer. Tests read requests from sent by index, in call order.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.http.TestRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static ai.dralavik.core.TestSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiCallTest extends ApiFixture {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void callsFromATableAndStoresWhatTheAnswerHolds() throws Exception {
        // Stored as a long, so $userId resolves to 42 both in the path and inside the header text.
        context.putObject("userId", 42L);
        answer(201, Map.of("Location", List.of("/orders/7")), "{\"orderId\": 7, \"status\": \"new\"}");

        // userId fills the path, giving /users/42/orders. ${userId} expands inside req-, and
        // dryRun goes to the query. The quoted "$note" stays literal. items[0].sku and meta.tags
        // build nested JSON, with [1, 2] parsed as an array, and ["a.b"] makes a key containing a
        // dot.
        apiCall("iso").invokeWithActor(table(
                "| userId  | X-Request-Id | dryRun | note      | items[0].sku | meta.tags | [\"a.b\"] | >orderId | >where      |",
                "| $userId | req-${userId} | true  | \"$note\" | A1           | [1, 2]    | x        | <orderId | <H:Location |"),
                "Create order", () -> "tok");

        // Bearer tok comes from the supplier passed to invokeWithActor.
        TestRequest request = sent.get(0);
        assertEquals("POST", request.getMethod());
        assertEquals("/users/42/orders", request.getUrl());
        assertEquals("Bearer tok", request.getHeaders().get("Authorization"));
        assertEquals("req-42", request.getHeaders().get("X-Request-Id"));
        assertEquals("application/json", request.getHeaders().get("Content-Type"));
        assertEquals(Map.of("dryRun", "true"), request.getQueryParams());
        var body = JSON.readTree(request.getBody());
        assertEquals("$note", body.get("note").asText());
        assertEquals("A1", body.get("items").get(0).get("sku").asText());
        assertEquals(2, body.get("meta").get("tags").size());
        assertEquals("x", body.get("a.b").asText());
        // orderId is stored as the integer 7, and <H:Location stores the header's value.
        assertEquals(7, context.get("orderId"));
        assertEquals("/orders/7", context.get("where"));
        assertEquals(201, context.getLastResponse().getStatus());
    }

    @Test
    void prefixesForceWhereAColumnGoes() throws Exception {
        context.putObject("sku", "A1");
        context.putObject("n", 3L);
        answer(200, Map.of(), "{\"count\": 2}");

        // P:orderId fills the path. The two [n].sku columns make a top-level array, and $sku,b,$n
        // expands each variable inside one text, giving A1,b,3.
        apiCall("iso").invokeWithoutActor(table(
                "| P:orderId | Q:page | H:X-Trace | [0].sku | [1].sku    | >count | >raw |",
                "| 9         | 2      | t-1       | $sku    | $sku,b,$n | <count | <B:  |"), "Bulk create orders");

        TestRequest request = sent.get(0);
        assertEquals("/orders/bulk", request.getUrl());
        assertEquals(Map.of("page", "2"), request.getQueryParams());
        assertEquals("t-1", request.getHeaders().get("X-Trace"));
        assertNull(request.getHeaders().get("Authorization"));
        assertEquals("[{\"sku\":\"A1\"},{\"sku\":\"A1,b,3\"}]", request.getBody());
        assertEquals(2, context.get("count"));
        // <B: stores the raw body text unparsed, spacing included.
        assertEquals("{\"count\": 2}", context.get("raw"));
    }

    @Test
    void aRawBodyKeepsTheSpecContentType() throws Exception {
        // Post note declares text/plain, so the B: cell is sent as is. For Create order the same
        // cell is JSON-encoded as a string, quotes included.
        apiCall("iso").invokeWithoutActor(table("| B:          |", "| plain words |"), "Post note");
        assertEquals("text/plain", sent.get(0).getHeaders().get("Content-Type"));
        assertEquals("plain words", sent.get(0).getBody());

        apiCall("iso").invokeWithoutActor(table("| B:          | P:orderId |", "| plain words | 1 |"), "Create order");
        assertEquals("\"plain words\"", sent.get(1).getBody());
    }

    @Test
    void timeValuesFollowTheConfiguredFormat() throws Exception {
        // One instant is rendered per format. 1704164645 is 1704067200 for the start of 2024, plus
        // 86400 for one day, plus 11045 for 03:04:05; timestamp is the same value in milliseconds.
        String[] formats = {"iso", "timestamp", "epoch", "date_only", "time_only"};
        String[] expected = {"2024-01-02T03:04:05Z", "1704164645000", "1704164645", "2024-01-02", "03:04:05"};
        for (int i = 0; i < formats.length; i++) {
            apiCall(formats[i]).invokeWithoutActor(table(
                    "| note                          | day               | at                     |",
                    "| @time(2024-01-02T03:04:05Z) | @date(2024-03-01) | @localtime(09:30:00) |"), "Post note");
            var body = JSON.readTree(sent.get(i).getBody());
            assertEquals(expected[i], body.get("note").asText(), formats[i]);
            // @localtime stays 09:30:00 under every format.
            assertEquals("09:30:00", body.get("at").asText());
        }
        assertEquals("2024-03-01", JSON.readTree(sent.get(0).getBody()).get("day").asText());
    }

    @Test
    void rejectsBadCalls() {
        ApiCall call = apiCall("iso");
        // A blank or unknown summary, B: mixed with body columns, and an unknown time format each
        // throw IllegalArgumentException naming the cause.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> call.invokeWithoutActor(table("| a |", "| 1 |"), " "))
                .getMessage().contains("缺少 API summary"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> call.invokeWithoutActor(table("| a |", "| 1 |"), "Nope"))
                .getMessage().contains("Nope"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> call.invokeWithoutActor(table("| B: | note |", "| x | y |"), "Post note")).getMessage().contains("B:"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> apiCall("rfc").invokeWithoutActor(table("| a |", "| 1 |"), "Post note")).getMessage().contains("rfc"));

        answer(200, Map.of(), "{\"count\": 1}");
        // A > column whose cell lacks <, and a <sku reference the answer does not hold, both fail.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> call.invokeWithoutActor(table("| >count |", "| 1 |"), "Bulk create orders")).getMessage().contains(">count"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> call.invokeWithoutActor(table("| >count | [0].sku |", "| <count | <sku |"), "Bulk create orders"))
                .getMessage().contains("<sku"));
    }
}
