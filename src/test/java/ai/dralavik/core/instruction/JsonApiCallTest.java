/*
 * Checks that JsonApiCall turns a JSON doc string into the same request that the table form of the
 * same call sends. It also checks that a missing doc string sends no parameters and that malformed
 * JSON fails before anything is sent. The inherited sent list records requests in call order, and
 * answer sets up the reply whose fields get captured.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.http.TestRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.cucumber.docstring.DocString;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static ai.dralavik.core.TestSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonApiCallTest extends ApiFixture {

    @Test
    void aDocStringSendsTheSameRequestAsTheTable() throws Exception {
        context.putObject("userId", 42L);
        // The 201 reply carries orderId 7, which the ">orderId": <orderId pair captures.
        answer(201, Map.of(), "{\"orderId\": 7, \"status\": \"new\"}");

        // In the doc string, $userId and <orderId stand unquoted where JSON values go. note is
        // written with escaped quotes here and in doubled-quote cell form in the table, so the
        // body comparison covers quote handling.
        new JsonApiCall(apiCall("iso")).invokeWithActor(DocString.create(
                "{\"userId\": $userId, \"note\": \"a \\\"b\\\"\", \"items\": [{\"sku\": \"A1\", \"qty\": 2}], \">orderId\": <orderId}"),
                "Create order", () -> "tok");
        // The captured number is the Integer 7 from the parsed reply.
        assertEquals(7, context.get("orderId"));
        apiCall("iso").invokeWithActor(table(
                "| userId  | note        | items[0].sku | items[0].qty | >orderId |",
                "| $userId | \"a \"b\"\" | \"A1\"       | 2            | <orderId |"), "Create order", () -> "tok");

        // Index 0 is the doc-string call and index 1 is the table call, because sent keeps call
        // order.
        TestRequest fromJson = sent.get(0);
        TestRequest fromTable = sent.get(1);
        assertEquals(fromTable.getUrl(), fromJson.getUrl());
        assertEquals(fromTable.getHeaders(), fromJson.getHeaders());
        // The bodies are compared as Jackson trees, so key order and spacing do not matter.
        assertEquals(new ObjectMapper().readTree(fromTable.getBody()), new ObjectMapper().readTree(fromJson.getBody()));
    }

    @Test
    void withoutADocStringTheCallHasNoParameters() throws Exception {
        // A null doc string on Ping sends a GET to /ping with no body.
        new JsonApiCall(apiCall("iso")).invokeWithoutActor(null, "Ping");

        assertEquals("GET", sent.get(0).getMethod());
        assertEquals("/ping", sent.get(0).getUrl());
        assertNull(sent.get(0).getBody());
    }

    @Test
    void aMalformedDocStringFailsWithTheParserMessage() {
        JsonApiCall call = new JsonApiCall(apiCall("iso"));
        // The five inputs are an unclosed object, a missing colon, a missing comma, trailing text
        // and a missing value.
        for (String bad : new String[] {"{\"a\": 1", "{\"a\" 1}", "{\"a\": \"x\" \"b\": 2}", "{\"a\": 1} tail", "{\"a\": }"}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> call.invokeWithoutActor(DocString.create(bad), "Ping"));
            // Each error starts with the parser's name prefix, followed by a position.
            assertTrue(e.getMessage().startsWith("[DralaVikJsonParser] 位置 "), e.getMessage());
        }
        // None of the malformed inputs led to a request.
        assertTrue(sent.isEmpty());
    }
}
