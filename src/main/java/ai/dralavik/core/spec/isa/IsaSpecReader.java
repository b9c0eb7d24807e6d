/*
 * Loads an ISA YAML spec into an IsaSpec through a Jackson YAML mapper. It looks for the file on
 * the classpath first and then as a file path. read() opens the file, deserializes it, fills in
 * default values and validates it, in that order. Defaults are applied before checks, so omitted
 * time format, permission and db type values pass. Missing files and invalid content surface as
 * IllegalArgumentException, and read failures are wrapped with the path.
 */
package ai.dralavik.core.spec.isa;

import ai.dralavik.core.spec.isa.model.IsaApiConfig;
import ai.dralavik.core.spec.isa.model.IsaConfig;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;
import ai.dralavik.core.spec.isa.model.IsaInstruction;
import ai.dralavik.core.spec.isa.model.IsaSpec;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * ISA Spec Reader
 * <p>
 * Reads and validates isa.yml from the classpath or a file path.
 */
public class IsaSpecReader {

    /**
     * Used first as a classpath resource name and then as a filesystem path.
     */
    private final String resourcePath;
    private final ObjectMapper mapper;

    public IsaSpecReader() {
        this("isa.yml");
    }

    public IsaSpecReader(String resourcePath) {
        this.resourcePath = resourcePath;
        this.mapper = new ObjectMapper(new YAMLFactory());
        // Unknown YAML keys are ignored rather than failing deserialization.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public IsaSpec read() {
        // Try-with-resources closes the stream even when validation throws.
        try (InputStream is = openResource()) {
            return readFromStream(is);
        } catch (IOException e) {
            // Only IOExceptions are wrapped here, which includes Jackson parse errors. The
            // IllegalArgumentExceptions from openResource and validate propagate unchanged.
            throw new IllegalArgumentException("Failed to read ISA spec from: " + resourcePath, e);
        }
    }

    private InputStream openResource() throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The lookup uses the thread's context class loader, so the resource must be visible to
        // it.
        InputStream is = cl.getResourceAsStream(resourcePath);
        if (is != null) return is;

        // Try relative path fallback
        Path path = Path.of(resourcePath);
        // The fallback path is resolved against the working directory when it is relative.
        if (Files.exists(path)) {
            return Files.newInputStream(path);
        }

        throw new IllegalArgumentException("isa.yml not found at: " + resourcePath);
    }

    private IsaSpec readFromStream(InputStream is) throws IOException {
        IsaSpec spec = mapper.readValue(is, IsaSpec.class);
        // Defaults must run before validate. Without them, a spec that omits time_format,
        // permission or db_type would fail the allowed-value checks.
        applyDefaults(spec);
        validate(spec);
        return spec;
    }

    /**
     * Set.of throws NullPointerException on contains(null), so these checks rely on defaults or
     * explicit null tests to avoid passing null.
     */
    private static final Set<String> VALID_TIME_FORMATS = Set.of("iso", "timestamp", "epoch", "date_only", "time_only");
    private static final Set<String> VALID_DB_TYPES = Set.of("h2", "postgresql", "mssql", "mysql");
    private static final Set<String> VALID_PERMISSIONS = Set.of("isolated", "shared");
    private static final Set<String> VALID_INSTRUCTION_TYPES = Set.of(
            "time_control", "entity_setup", "api_call", "response_validate", "entity_validate",
            "entity_non_existence_validate", "custom");
    /**
     * Instructions of these types must name an entity group in their format pattern.
     */
    private static final Set<String> ENTITY_INSTRUCTION_TYPES = Set.of(
            "entity_setup", "entity_validate", "entity_non_existence_validate");
    /**
     * Instructions of these types must name a summary group in their format pattern.
     */
    private static final Set<String> API_INSTRUCTION_TYPES = Set.of(
            "api_call", "response_validate");

    private static final Set<String> VALID_DATA_FORMATS = Set.of("data_table", "json");

    private void applyDefaults(IsaSpec spec) {
        IsaConfig config = spec.getConfig();
        // With no config there is nothing to default, and validate then rejects the spec.
        if (config == null) return;

        IsaApiConfig api = config.getApi();
        // Defaults are applied only where the section exists and the value is null. Explicit
        // values are kept, even invalid ones, for validate to reject.
        if (api != null && api.getTimeFormat() == null) {
            api.setTimeFormat("iso");
        }
        if (config.getData() != null) {
            if (config.getData().getPermission() == null) {
                config.getData().setPermission("isolated");
            }
            if (config.getData().getSource() != null) {
                for (IsaDataSourceConfig source : config.getData().getSource()) {
                    if (source.getDbType() == null) {
                        source.setDbType("h2");
                    }
                }
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure is thrown as IllegalArgumentException
     * with a message naming the offending key.
     */
    private void validate(IsaSpec spec) {
        IsaConfig config = spec.getConfig();
        if (config == null) {
            throw new IllegalArgumentException("isa.yml must contain a 'config' section");
        }
        if (config.getApi() == null) {
            throw new IllegalArgumentException("config must contain 'api'");
        }
        if (isBlank(config.getApi().getResourcePath())) {
            throw new IllegalArgumentException("config.api.resource_path is required");
        }
        if (isBlank(config.getApi().getProjectPath())) {
            throw new IllegalArgumentException("config.api.project_path is required");
        }
        if (!VALID_TIME_FORMATS.contains(config.getApi().getTimeFormat())) {
            // The allowed values are copied into a TreeSet so the message lists them in sorted,
            // stable order.
            throw new IllegalArgumentException("config.api.time_format must be one of "
                    + new TreeSet<>(VALID_TIME_FORMATS) + " but got: " + config.getApi().getTimeFormat());
        }
        if (config.getData() == null) {
            throw new IllegalArgumentException("config must contain 'data'");
        }
        if (!VALID_PERMISSIONS.contains(config.getData().getPermission())) {
            throw new IllegalArgumentException("config.data.permission must be one of "
                    + new TreeSet<>(VALID_PERMISSIONS) + " but got: " + config.getData().getPermission());
        }
        if (config.getData().getSource() == null || config.getData().getSource().isEmpty()) {
            throw new IllegalArgumentException("config.data.source must not be empty");
        }
        // Names are compared case-sensitively. HashSet.add returns false on a repeat, which
        // triggers the duplicate error.
        Set<String> seenNames = new HashSet<>();
        for (IsaDataSourceConfig source : config.getData().getSource()) {
            if (isBlank(source.getName())) {
                throw new IllegalArgumentException("config.data.source[].name is required");
            }
            if (!seenNames.add(source.getName())) {
                throw new IllegalArgumentException("config.data.source[].name must be unique, duplicate: "
                        + source.getName());
            }
            if (isBlank(source.getResourcePath())) {
                throw new IllegalArgumentException("config.data.source['" + source.getName() + "'].resource_path is required");
            }
            if (isBlank(source.getProjectPath())) {
                throw new IllegalArgumentException("config.data.source['" + source.getName() + "'].project_path is required");
            }
            if (!VALID_DB_TYPES.contains(source.getDbType())) {
                throw new IllegalArgumentException("config.data.source['" + source.getName() + "'].db_type must be one of "
                        + new TreeSet<>(VALID_DB_TYPES) + " but got: " + source.getDbType());
            }
        }

        List<IsaInstruction> instructions = spec.getInstructions();
        // The instructions section is optional. Only config is checked when it is absent.
        if (instructions == null) return;

        for (IsaInstruction instruction : instructions) {
            String type = instruction.getInstructionType();
            // The null test must come first, because contains(null) on a Set.of set throws
            // NullPointerException.
            if (type == null || !VALID_INSTRUCTION_TYPES.contains(type)) {
                throw new IllegalArgumentException(
                        "Unknown instruction_type: " + type + " in instruction: " + instruction.getName());
            }
            if (ENTITY_INSTRUCTION_TYPES.contains(type)) {
                // A plain substring check: the format text must contain the named-group opening
                // "(?P<entity>".
                if (instruction.getFormat() == null || !instruction.getFormat().contains("(?" + "P<entity>")) {
                    throw new IllegalArgumentException(
                            "instruction_type '" + type + "' requires (?" + "P<entity>...) in format, but instruction '"
                                    + instruction.getName() + "' is missing it");
                }
            }
            if (API_INSTRUCTION_TYPES.contains(type)) {
                if (instruction.getFormat() == null || !instruction.getFormat().contains("(?" + "P<summary>")) {
                    throw new IllegalArgumentException(
                            "instruction_type '" + type + "' requires (?" + "P<summary>...) in format, but instruction '"
                                    + instruction.getName() + "' is missing it");
                }
            }
            if ("response_validate".equals(type)) {
                // response_validate is also an API type, so a null format has already been
                // rejected above. This check only ever sees a non-null format.
                if (instruction.getFormat() != null && !instruction.getFormat().contains("(?" + "P<status_code>")) {
                    throw new IllegalArgumentException(
                            "instruction_type 'response_validate' requires (?" + "P<status_code>...) in format, but instruction '"
                                    + instruction.getName() + "' is missing it");
                }
                // response_validate must declare a data format, and it must be data_table or json.
                if (instruction.getDataFormat() == null || !VALID_DATA_FORMATS.contains(instruction.getDataFormat())) {
                    throw new IllegalArgumentException(
                            "instruction_type 'response_validate' requires data_format to be one of "
                                    + new TreeSet<>(VALID_DATA_FORMATS) + " but instruction '"
                                    + instruction.getName() + "' has: " + instruction.getDataFormat());
                }
            }
            // For custom instructions the data format is optional, but if present it must be one
            // of the allowed values.
            if ("custom".equals(type) && instruction.getDataFormat() != null) {
                if (!VALID_DATA_FORMATS.contains(instruction.getDataFormat())) {
                    throw new IllegalArgumentException(
                            "instruction_type 'custom' requires data_format to be one of "
                                    + new TreeSet<>(VALID_DATA_FORMATS) + " but instruction '"
                                    + instruction.getName() + "' has: " + instruction.getDataFormat());
                }
            }
        }
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings count as blank, so "   " fails the required-field checks.
        return s == null || s.isBlank();
    }
}
