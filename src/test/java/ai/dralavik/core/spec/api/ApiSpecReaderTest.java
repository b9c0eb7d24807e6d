/*
 * Checks ApiSpecReader on OpenAPI YAML. It reads a classpath folder or a file-system folder,
 * merges operations from several files, resolves $ref references, and indexes operations by
 * summary. Temporary folders cover a schema that refers to itself, a summary used in two files, a
 * folder holding only a fragment, and a folder that does not exist.
 */
package ai.dralavik.core.spec.api;

import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiParameter;
import ai.dralavik.core.spec.api.model.ApiSchema;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.isa.model.IsaApiConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiSpecReaderTest {

    /**
     * Builds a reader whose only configured setting is the resource path, which may be a classpath
     * or a file-system folder.
     */
    static ApiSpecReader reader(String resourcePath) {
        IsaApiConfig config = new IsaApiConfig();
        config.setResourcePath(resourcePath);
        return new ApiSpecReader(config);
    }

    @Test
    void readsTheSpecFolderAndResolvesRefs() {
        // specs/api is found on the classpath.
        ApiSpec spec = reader("specs/api").read();

        assertEquals("Shop API", spec.getInfo().getTitle());
        ApiOperation create = spec.findBySummary("Create order");
        // The HTTP method is kept in lower case, as in the YAML key.
        assertEquals("post", create.getMethod());
        assertEquals("/users/{userId}/orders", create.getPath());
        assertEquals(List.of("orders"), create.getTags());
        List<ApiParameter> params = create.getParameters();
        // Parameters keep their declared order: the required path parameter, then the X-Request-Id
        // header, then an optional parameter.
        assertEquals("path", params.get(0).getIn());
        assertTrue(params.get(0).isRequired());
        assertEquals("X-Request-Id", params.get(1).getName());
        assertEquals("header", params.get(1).getIn());
        assertFalse(params.get(2).isRequired());
        assertEquals("application/json", create.getRequestBody().getContentType());
        // The array's item schema is reached through getItems and carries its own required list.
        ApiSchema item = create.getRequestBody().getSchema().getProperties().get("items").getItems();
        assertEquals(List.of("sku"), item.getRequired());

        ApiSchema order = create.getResponses().get("201").getSchema();
        assertEquals(List.of("orderId", "status"), order.getRequired());
        // Enum values are read into getEnumValues, and the example is kept as text, so 7 becomes
        // "7".
        assertEquals(List.of("new", "paid"), order.getProperties().get("status").getEnumValues());
        assertEquals("7", order.getProperties().get("orderId").getExample());
        // Nested schemas resolve down to the properties of an array's items.
        assertEquals("integer", order.getProperties().get("items").getItems().getProperties().get("qty").getType());
        assertNotNull(create.getResponses().get("400").getSchema().getProperties().get("message"));

        // Path placeholders are kept as written.
        assertEquals("/users/{id}", spec.findBySummary("Get user").getPath());
        // Ping's 200 response reports plain text.
        assertTrue(spec.findBySummary("Ping").getResponses().get("200").isPlainText());
        assertEquals("text/plain", spec.findBySummary("Post note").getRequestBody().getContentType());
        // The circular ref stops and leaves a schema with no type.
        assertNull(spec.findBySummary("Loop").getResponses().get("200").getSchema().getType());
    }

    @Test
    void readsAFileSystemFolderAndOneStream() throws Exception {
        ApiSpec folder = reader("src/test/resources/specs/api").read();
        // The same folder read by a relative file-system path yields eight operations merged from
        // its files.
        assertEquals(8, folder.getOperations().size());

        try (InputStream in = getClass().getClassLoader().getResourceAsStream("specs/api/users.yml")) {
            // readFromStream parses a single YAML stream, so it sees only that file's operations.
            ApiSpec single = reader("unused").readFromStream(in);
            assertNotNull(single.findBySummary("Ping"));
            // A cross-file ref cannot resolve from one stream.
            assertNull(single.findBySummary("Get user"));
        }
    }

    @Test
    void readsASchemaThatHoldsItself(@TempDir Path dir) throws Exception {
        // The Node schema refers to itself both directly through next and through the items of
        // children.
        Files.writeString(dir.resolve("tree.yml"), "openapi: 3.0.3\npaths:\n  /tree:\n    get:\n      summary: Tree\n"
                + "      responses:\n        '200':\n          content:\n            application/json:\n"
                + "              schema: {$ref: '#/components/schemas/Node'}\ncomponents:\n  schemas:\n    Node:\n"
                + "      type: object\n      properties:\n        next: {$ref: '#/components/schemas/Node'}\n"
                + "        children: {type: array, items: {$ref: '#/components/schemas/Node'}}\n");

        ApiSchema next = reader(dir.toString()).read().findBySummary("Tree").getResponses().get("200")
                .getSchema().getProperties().get("next");
        assertEquals("object", next.getType());
        // The self-reference resolves to one shared instance rather than endless copies, so next,
        // next.next and children's items are all the same object.
        assertSame(next, next.getProperties().get("next"));
        assertSame(next, next.getProperties().get("children").getItems());
    }

    @Test
    void aDuplicateSummaryAcrossFilesIsAnError(@TempDir Path dir) throws Exception {
        // The same summary appears under two paths in two files, and both the .yml and .yaml
        // extensions are read.
        String spec = "openapi: 3.0.3\npaths:\n  /a:\n    get:\n      summary: Same\n";
        Files.writeString(dir.resolve("a.yml"), spec);
        Files.writeString(dir.resolve("b.yaml"), spec.replace("/a", "/b"));

        // Summaries must be unique across all files, since operations are looked up by summary.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> reader(dir.toString()).read());
        assertTrue(e.getMessage().contains("Duplicate API operation summary: Same"));
    }

    @Test
    void aFolderWithoutSpecIsAnErrorAndNoFolderGivesNull(@TempDir Path dir) throws Exception {
        // A file holding only components does not count as a spec.
        Files.writeString(dir.resolve("fragment.yml"), "components: {}\n");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> reader(dir.toString()).read());
        assertTrue(e.getMessage().contains("No API spec files found"));
        // A folder that does not exist gives null rather than an error.
        assertNull(reader(dir.resolve("missing").toString()).read());
    }
}
