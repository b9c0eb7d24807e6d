/*
 * Reads OpenAPI or Swagger YAML files into an ApiSpec model. read() first looks for the configured
 * resource path as classpath directories, then as a filesystem directory. scanDirectory parses
 * every .yml/.yaml file under that directory and indexes each tree under several keys so $ref
 * strings can point into other files. It then merges the operations of each root that declares
 * openapi or swagger. parseSpec turns paths and HTTP methods into ApiOperation objects,
 * parseOperation fills in parameters, request body and responses, and parseSchema builds ApiSchema
 * trees, resolving $ref through resolveRef and doResolveRef against the current root or the file
 * index. readFromStream parses one document with an empty index, so only local refs resolve there.
 */
package ai.dralavik.core.spec.api;

import ai.dralavik.core.spec.api.model.ApiInfo;
import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiParameter;
import ai.dralavik.core.spec.api.model.ApiRequestBody;
import ai.dralavik.core.spec.api.model.ApiResponse;
import ai.dralavik.core.spec.api.model.ApiSchema;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.isa.model.IsaApiConfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class ApiSpecReader {

    private static final System.Logger LOG = System.getLogger(ApiSpecReader.class.getName());

    /**
     * Only these five path-item keys become operations; any other key under a path, such as
     * "parameters", is skipped.
     */
    private static final Set<String> HTTP_METHODS = Set.of("get", "post", "put", "delete", "patch");

    private final String resourcePath;
    private final ObjectMapper mapper;

    public ApiSpecReader(IsaApiConfig apiConfig) {
        // The path string is captured once, so later changes to apiConfig do not affect this
        // reader.
        this.resourcePath = apiConfig.getResourcePath();
        this.mapper = new ObjectMapper(new YAMLFactory());
    }

    public ApiSpec read() {
        // 1. Try classpath resource directory scan
        ApiSpec result = null;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // May return one URL per classpath entry that holds the path, so several directories
            // can match.
            Enumeration<URL> resources = cl.getResources(resourcePath);
            while (resources.hasMoreElements()) {
                URL dirUrl = resources.nextElement();
                Path cpDirPath = Path.of(dirUrl.toURI());
                // Non-directory matches are skipped.
                if (Files.isDirectory(cpDirPath)) {
                    // Each matching directory overwrites result, so the value from the last
                    // directory in enumeration order is kept, even when that value is null.
                    result = scanDirectory(cpDirPath);
                }
            }
        } catch (IOException | URISyntaxException e) {
            // A classpath failure is only logged; reading then falls through to the filesystem
            // attempt.
            LOG.log(System.Logger.Level.WARNING,
                    "Failed to scan API spec files from classpath: " + resourcePath, e);
        }
        if (result != null) {
            return result;
        }

        // 2. Fallback: filesystem directory
        Path dirPath = Path.of(resourcePath);
        // Here a directory that exists but gives no spec (no YAML files, or none with an
        // openapi/swagger key) raises IllegalArgumentException, unlike the classpath path.
        if (Files.isDirectory(dirPath)) {
            try {
                result = scanDirectory(dirPath);
                if (result == null) {
                    throw new IllegalArgumentException("No API spec files found in: " + resourcePath);
                }
                return result;
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to read API specs from: " + resourcePath, e);
            }
        }

        // Null when neither source offers a directory, so callers must handle a missing spec.
        return null;
    }

    private ApiSpec scanDirectory(Path dirPath) throws IOException {
        // try-with-resources closes the walk stream, which holds open directory handles.
        try (Stream<Path> walk = Files.walk(dirPath)) {
            // Sorting by path makes the merge order and the winner of bare-filename collisions
            // repeatable. The first spec file in path order supplies the merged spec's info and
            // openapi value.
            List<Path> ymlFiles = walk
                    .filter(p -> !Files.isDirectory(p))
                    .filter(p -> {
                        // The whole path is lowercased, so ".YML" and ".Yaml" also match.
                        String name = p.toString().toLowerCase();
                        return name.endsWith(".yml") || name.endsWith(".yaml");
                    })
                    .sorted()
                    .toList();

            if (ymlFiles.isEmpty()) {
                return null;
            }

            // allRoots maps each tree under three keys, e.g. "a/b.yml", "./a/b.yml" and "b.yml",
            // for cross-file refs. uniqueRoots keeps each tree once, so no file's operations are
            // parsed twice.
            Map<String, JsonNode> allRoots = new LinkedHashMap<>();
            List<JsonNode> uniqueRoots = new ArrayList<>();

            for (Path file : ymlFiles) {
                try (InputStream is = Files.newInputStream(file)) {
                    JsonNode tree = mapper.readTree(is);
                    uniqueRoots.add(tree);

                    // Register with path-based keys to avoid filename collisions
                    // (e.g. 100/ping.yml vs 200/ping.yml would both map to "ping.yml")
                    String relativePath = dirPath.relativize(file).toString().replace('\\', '/');
                    // Backslashes become slashes so keys match forward-slash $ref strings on any
                    // OS.
                    allRoots.put(relativePath, tree);

                    // Also register with short filename,
                    // but detect collisions between different roots
                    String fileName = file.getFileName().toString();
                    // Identity check: for a top-level file the relative path equals the filename,
                    // so the put above already stored the same tree and no warning fires. For
                    // 100/ping.yml then 200/ping.yml, "ping.yml" ends up pointing at 200's tree.
                    if (allRoots.containsKey(fileName) && allRoots.get(fileName) != tree) {
                        LOG.log(System.Logger.Level.WARNING,
                                "[ApiSpecReader] Filename key collision: {0} (from {1}), previous entry will be overwritten",
                                fileName, relativePath);
                    }
                    allRoots.put(fileName, tree);
                    allRoots.put("./" + relativePath, tree);
                }
            }

            ApiSpec merged = null;
            for (JsonNode rootNode : uniqueRoots) {
                // Files without either key, such as shared component files, add no operations but
                // stay reachable through allRoots.
                if (rootNode.get("openapi") == null && rootNode.get("swagger") == null) {
                    continue;
                }
                ApiSpec spec = parseSpec(rootNode, allRoots);
                // Later specs only pass their operations to addOperations; their info and openapi
                // values are dropped.
                if (merged == null) {
                    merged = spec;
                } else {
                    merged.addOperations(spec.getOperations());
                }
            }
            return merged;
        }
    }

    public ApiSpec readFromStream(InputStream is) throws IOException {
        JsonNode root = mapper.readTree(is);
        // With an empty index, cross-file refs log a warning and stay unresolved.
        return parseSpec(root, Map.of());
    }

    private ApiSpec parseSpec(JsonNode root, Map<String, JsonNode> allRoots) {
        ApiSpec spec = new ApiSpec();
        // A Swagger 2 document has no "openapi" field, so this stays null for it.
        spec.setOpenapi(textOrNull(root, "openapi"));

        JsonNode infoNode = root.get("info");
        if (infoNode != null) {
            ApiInfo info = new ApiInfo();
            info.setTitle(textOrNull(infoNode, "title"));
            info.setVersion(textOrNull(infoNode, "version"));
            info.setDescription(textOrNull(infoNode, "description"));
            spec.setInfo(info);
        }

        List<ApiOperation> operations = new ArrayList<>();
        JsonNode pathsNode = root.get("paths");
        if (pathsNode != null) {
            Iterator<Map.Entry<String, JsonNode>> pathEntries = pathsNode.fields();
            while (pathEntries.hasNext()) {
                Map.Entry<String, JsonNode> pathEntry = pathEntries.next();
                String pathUrl = pathEntry.getKey();
                JsonNode pathNode = pathEntry.getValue();

                // Handle cross-file $ref in path-level items
                pathNode = resolveRef(pathNode, root, allRoots);

                Iterator<Map.Entry<String, JsonNode>> methodEntries = pathNode.fields();
                while (methodEntries.hasNext()) {
                    Map.Entry<String, JsonNode> methodEntry = methodEntries.next();
                    // Lowercased so "GET" matches; the operation stores the lowercase method.
                    String method = methodEntry.getKey().toLowerCase();
                    if (!HTTP_METHODS.contains(method)) {
                        continue;
                    }
                    JsonNode opNode = methodEntry.getValue();
                    ApiOperation op = parseOperation(pathUrl, method, opNode, root, allRoots);
                    operations.add(op);
                }
            }
        }
        spec.setOperations(operations);

        return spec;
    }

    private ApiOperation parseOperation(String pathUrl, String method, JsonNode opNode,
            JsonNode root, Map<String, JsonNode> allRoots) {
        ApiOperation op = new ApiOperation();
        op.setPath(pathUrl);
        op.setMethod(method);
        op.setSummary(textOrNull(opNode, "summary"));
        op.setDescription(textOrNull(opNode, "description"));
        op.setOperationId(textOrNull(opNode, "operationId"));

        JsonNode tagsNode = opNode.get("tags");
        if (tagsNode != null && tagsNode.isArray()) {
            List<String> tags = new ArrayList<>();
            for (JsonNode tag : tagsNode) {
                tags.add(tag.asText());
            }
            op.setTags(tags);
        }

        // parameters
        JsonNode paramsNode = opNode.get("parameters");
        if (paramsNode != null && paramsNode.isArray()) {
            List<ApiParameter> params = new ArrayList<>();
            for (JsonNode paramNode : paramsNode) {
                // Parameters may be $ref entries, so they are resolved before their fields are
                // read.
                JsonNode resolved = resolveRef(paramNode, root, allRoots);
                ApiParameter param = new ApiParameter();
                param.setName(textOrNull(resolved, "name"));
                param.setIn(textOrNull(resolved, "in"));
                // An absent "required" counts as false.
                param.setRequired(resolved.has("required") && resolved.get("required").asBoolean());
                param.setDescription(textOrNull(resolved, "description"));

                JsonNode schemaNode = resolved.get("schema");
                if (schemaNode != null) {
                    param.setSchema(parseSchema(schemaNode, root, allRoots));
                }
                params.add(param);
            }
            op.setParameters(params);
        }

        // requestBody
        JsonNode reqBodyNode = opNode.get("requestBody");
        if (reqBodyNode != null) {
            ApiRequestBody reqBody = new ApiRequestBody();
            reqBody.setRequired(reqBodyNode.has("required") && reqBodyNode.get("required").asBoolean());

            // The content type is the first media-type key, but the schema comes only from
            // application/json. With text/plain listed before application/json, the type is
            // "text/plain" while the schema is the JSON one.
            String contentType = detectContentType(reqBodyNode);
            reqBody.setContentType(contentType);

            JsonNode contentSchema = extractJsonSchema(reqBodyNode);
            if (contentSchema != null) {
                // Resolving here means parseSchema never sees this top-level $ref, so a schema
                // that refers to itself gets one extra nested copy before the cycle check returns
                // a shared instance.
                contentSchema = resolveRef(contentSchema, root, allRoots);
                reqBody.setSchema(parseSchema(contentSchema, root, allRoots));
            }
            op.setRequestBody(reqBody);
        }

        // responses
        JsonNode responsesNode = opNode.get("responses");
        if (responsesNode != null) {
            // Keeps the document order of status codes, and each key is kept as its text, e.g.
            // "200" or "default".
            Map<String, ApiResponse> responses = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> respEntries = responsesNode.fields();
            while (respEntries.hasNext()) {
                Map.Entry<String, JsonNode> respEntry = respEntries.next();
                String statusCode = respEntry.getKey();
                JsonNode respNode = respEntry.getValue();

                ApiResponse resp = new ApiResponse();
                resp.setStatusCode(statusCode);
                resp.setDescription(textOrNull(respNode, "description"));

                String contentType = detectContentType(respNode);
                resp.setContentType(contentType);

                JsonNode contentSchema = extractJsonSchema(respNode);
                if (contentSchema != null) {
                    contentSchema = resolveRef(contentSchema, root, allRoots);
                    resp.setSchema(parseSchema(contentSchema, root, allRoots));
                }
                responses.put(statusCode, resp);
            }
            op.setResponses(responses);
        }

        return op;
    }

    private ApiSchema parseSchema(JsonNode schemaNode, JsonNode root, Map<String, JsonNode> allRoots) {
        // A fresh map for each top-level schema, so the same $ref under two parameters yields
        // separate ApiSchema objects.
        return parseSchema(schemaNode, root, allRoots, new HashMap<>());
    }

    /**
     * {@code parsed} holds each $ref already met under this schema, so a schema that holds itself
     * (a tree node or a list link) points back at the same ApiSchema instead of recursing forever.
     */
    private ApiSchema parseSchema(JsonNode schemaNode, JsonNode root, Map<String, JsonNode> allRoots,
            Map<String, ApiSchema> parsed) {
        if (schemaNode == null || schemaNode.isMissingNode()) {
            return null;
        }
        // path() gives a missing node when there is no $ref, and textValue() is null for non-text,
        // so ref is null unless $ref is a string.
        String ref = schemaNode.path("$ref").textValue();
        if (ref != null && parsed.containsKey(ref)) {
            return parsed.get(ref);
        }

        // Resolve $ref at schema level (including cross-file)
        schemaNode = resolveRef(schemaNode, root, allRoots);

        ApiSchema schema = new ApiSchema();
        if (ref != null) {
            // Registered before the children are parsed, so a nested $ref to the same target
            // returns this instance. The resulting ApiSchema graph can contain cycles, and code
            // that walks it must guard against endless recursion.
            parsed.put(ref, schema);
        }
        schema.setType(textOrNull(schemaNode, "type"));
        schema.setFormat(textOrNull(schemaNode, "format"));
        schema.setDescription(textOrNull(schemaNode, "description"));

        JsonNode exampleNode = schemaNode.get("example");
        if (exampleNode != null) {
            // Non-text examples are stored as JSON text: 5 becomes "5" and an object becomes
            // "{\"a\":1}".
            schema.setExample(exampleNode.isTextual() ? exampleNode.asText() : exampleNode.toString());
        }

        // required fields
        JsonNode requiredNode = schemaNode.get("required");
        if (requiredNode != null && requiredNode.isArray()) {
            List<String> required = new ArrayList<>();
            for (JsonNode r : requiredNode) {
                required.add(r.asText());
            }
            schema.setRequired(required);
        }

        // enum values
        JsonNode enumNode = schemaNode.get("enum");
        if (enumNode != null && enumNode.isArray()) {
            List<String> enumValues = new ArrayList<>();
            for (JsonNode e : enumNode) {
                // asText turns non-text entries into their text form, e.g. enum value 1 becomes
                // "1".
                enumValues.add(e.asText());
            }
            schema.setEnumValues(enumValues);
        }

        // properties (for object type)
        JsonNode propertiesNode = schemaNode.get("properties");
        if (propertiesNode != null) {
            Map<String, ApiSchema> properties = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> propEntries = propertiesNode.fields();
            while (propEntries.hasNext()) {
                Map.Entry<String, JsonNode> propEntry = propEntries.next();
                properties.put(propEntry.getKey(), parseSchema(propEntry.getValue(), root, allRoots, parsed));
            }
            schema.setProperties(properties);
        }

        // items (for array type)
        JsonNode itemsNode = schemaNode.get("items");
        if (itemsNode != null) {
            schema.setItems(parseSchema(itemsNode, root, allRoots, parsed));
        }

        return schema;
    }

    private String detectContentType(JsonNode parentNode) {
        JsonNode contentNode = parentNode.get("content");
        // Returns the first media-type key in document order; an empty content map gives null.
        if (contentNode != null && contentNode.fields().hasNext()) {
            return contentNode.fields().next().getKey();
        }
        return null;
    }

    private JsonNode extractJsonSchema(JsonNode parentNode) {
        JsonNode contentNode = parentNode.get("content");
        if (contentNode == null) {
            return null;
        }
        // Only application/json schemas are read; any other media type yields null.
        JsonNode jsonContent = contentNode.get("application/json");
        if (jsonContent == null) {
            return null;
        }
        return jsonContent.get("schema");
    }

    /**
     * Resolves a $ref node to the actual schema node.
     * Supports:
     * - Local refs: "#/components/schemas/Pet"
     * - Cross-file refs: "path/common.yaml#/components/schemas/Pet"
     *   The file key is matched against both the full relative path and the short filename.
     * If node does not have a $ref, returns the node as-is.
     */
    private JsonNode resolveRef(JsonNode node, JsonNode root, Map<String, JsonNode> allRoots) {
        return resolveRef(node, root, allRoots, new HashSet<>());
    }

    private JsonNode resolveRef(JsonNode node, JsonNode root, Map<String, JsonNode> allRoots,
            Set<String> visiting) {
        JsonNode refNode = node.get("$ref");
        if (refNode == null || !refNode.isTextual()) {
            return node;
        }
        String ref = refNode.asText();
        // visiting holds the refs on the current chain. For A → B → A, the second A fails to add,
        // and the node holding that $ref is returned unresolved.
        if (!visiting.add(ref)) {
            LOG.log(System.Logger.Level.WARNING,
                    "[ApiSpecReader] Circular $ref detected: {0}", ref);
            return node;
        }
        try {
            JsonNode resolved = doResolveRef(ref, root, allRoots);
            if (resolved == null) {
                // An unresolvable ref returns the original $ref node, so callers read null fields
                // from it instead of failing.
                return node;
            }
            // Recursively resolve if the target is another $ref
            return resolveRef(resolved, root, allRoots, visiting);
        } finally {
            visiting.remove(ref);
        }
    }

    private JsonNode doResolveRef(String ref, JsonNode root, Map<String, JsonNode> allRoots) {
        if (ref.startsWith("#/")) {
            // Local ref: #/components/schemas/...
            String[] segments = ref.substring(2).split("/");
            JsonNode current = root;
            for (String segment : segments) {
                if (current == null) {
                    LOG.log(System.Logger.Level.WARNING,
                            "[ApiSpecReader] Cannot resolve local $ref: {0}", ref);
                    return null;
                }
                // get() returns null for a missing field; that null is caught on the next pass or
                // after the loop.
                current = current.get(decodeJsonPointer(segment));
            }
            if (current == null) {
                LOG.log(System.Logger.Level.WARNING,
                        "[ApiSpecReader] Cannot resolve local $ref: {0}", ref);
            }
            return current;
        }

        if (ref.contains("#/")) {
            // Cross-file ref: path/common.yaml#/components/schemas/...
            int hashIndex = ref.indexOf("#/");
            // The file part must equal an allRoots key exactly: the path relative to the scanned
            // directory, that path with "./", or the bare filename. It is not resolved against the
            // referring file's folder.
            String fileName = ref.substring(0, hashIndex);
            String pointer = ref.substring(hashIndex + 2);

            JsonNode otherRoot = allRoots.get(fileName);
            if (otherRoot == null) {
                LOG.log(System.Logger.Level.WARNING,
                        "[ApiSpecReader] Cannot resolve $ref file: {0} (available keys: {1})",
                        fileName, allRoots.keySet());
                return null;
            }

            String[] segments = pointer.split("/");
            JsonNode current = otherRoot;
            for (String segment : segments) {
                if (current == null) {
                    // Unlike the local branch, a missing pointer target here returns null without
                    // a warning.
                    return null;
                }
                current = current.get(decodeJsonPointer(segment));
            }
            return current;
        }

        // A ref without "#/", such as a whole-file ref, gives null, and the caller keeps the $ref
        // node.
        return null;
    }

    /**
     * Decode a JSON Pointer segment per RFC 6901.
     * ~1 → /, ~0 → ~
     */
    private String decodeJsonPointer(String segment) {
        // The order matters: "~01" becomes "~1", whereas replacing "~0" first would turn it into
        // "/". Likewise "a~1b" becomes "a/b".
        return segment.replace("~1", "/").replace("~0", "~");
    }

    private String textOrNull(JsonNode node, String field) {
        JsonNode child = node.get(field);
        // Non-text values give null; for example, an unquoted YAML number for version is not
        // returned.
        return (child != null && child.isTextual()) ? child.asText() : null;
    }
}
