/*
 * Parses JSON with DralaVikJsonParser and flattens it with JsonToDataTableConverter into a header
 * row followed by value rows. An object gives one value row, and an array gives one value row per
 * element.
 */
package ai.dralavik.core.instruction;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JsonToDataTableConverterTest {

    private static List<List<String>> convert(String json) {
        return JsonToDataTableConverter.convert(new DralaVikJsonParser(json).parse()).cells();
    }

    @Test
    void anObjectBecomesOneRow() {
        // Strings keep their quotes and null becomes a blank cell. Nested fields become dotted or
        // indexed headers, and the dotted key a.b is bracket-quoted. Variables and function forms
        // pass through as written, and the object under the B: key stays whole as JSON text.
        assertEquals(List.of(
                        List.of("id", "price", "ok", "gone", "tags[0]", "[\"a.b\"]", "meta.at", "B:"),
                        List.of("$id", "1.50", "true", "", "\"x\"", "\"y\"", "@time(now-1d)", "{\"k\": [1, \"v\"]}")),
                convert("{\"id\": $id, \"price\": 1.50, \"ok\": true, \"gone\": null, \"tags\": [\"x\"], \"a.b\": \"y\","
                        + " \"meta\": {\"at\": @time(now-1d)}, \"B:\": {\"k\": [1, \"v\"]}}"));
    }

    @Test
    void anArrayBecomesOneRowPerElement() {
        // A field missing from an element gives a blank cell in that row.
        assertEquals(List.of(List.of("sku", "qty"), List.of("\"A1\"", "2"), List.of("\"B2\"", "")),
                convert("[{\"sku\": \"A1\", \"qty\": 2}, {\"sku\": \"B2\"}]"));
        // An empty object gives a single blank cell.
        assertEquals(List.of(List.of("")), convert("{}"));
    }
}
