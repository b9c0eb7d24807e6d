/*
 * Checks JsonResponseValidate.validate against the inherited last response. A doc string is
 * matched against the body and can capture nested values, while a null doc string checks only the
 * status.
 */
package ai.dralavik.core.instruction;

import io.cucumber.docstring.DocString;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonResponseValidateTest extends ApiFixture {

    @Test
    void aDocStringValidatesAndStoresNestedValues() throws Exception {
        lastResponse(201, "{\"orderId\": 7, \"status\": \"new\", \"items\": [{\"sku\": \"A1\"}, {\"sku\": \"B2\", \"qty\": 3}]}");

        // &ge(1) matches orderId 7 and ">id": <orderId stores it as id. The second items element
        // is matched by qty alone, and its sku is stored as lastSku.
        new JsonResponseValidate(validator).validate("Create order", "201", DocString.create(
                "{\"orderId\": &ge(1), \"status\": \"new\", \">id\": <orderId,\n"
                + " \"items\": [{\"sku\": \"A1\"}, {\"qty\": 3, \">lastSku\": <sku}]}"));

        // orderId arrives as the Integer 7.
        assertEquals(7, context.get("id"));
        assertEquals("B2", context.get("lastSku"));
    }

    @Test
    void withoutADocStringOnlyTheStatusIsChecked() {
        // The body would fail any orderId number check, which only matters once a doc string is
        // given.
        lastResponse(201, "{\"orderId\": \"not a number\"}");
        JsonResponseValidate validate = new JsonResponseValidate(validator);

        assertDoesNotThrow(() -> validate.validate("Create order", "201", null));
        // Even without a doc string, the status must equal the given code.
        assertThrows(AssertionError.class, () -> validate.validate("Create order", "200", null));
        assertThrows(AssertionError.class,
                () -> validate.validate("Create order", "201", DocString.create("{\"orderId\": 7}")));
    }
}
