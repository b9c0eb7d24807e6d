/*
 * Tests that IsaSpecReader loads an isa.yml spec into an IsaSpec with a config and a list of
 * instructions, and fills defaults for fields left out. The no-argument constructor reads from the
 * classpath, while the string constructor reads a filesystem path. The API and DATA fragments form
 * a minimal valid config; each parameterised case appends one faulty addition to it, so the yaml
 * breaks exactly one rule and the expected message fragment identifies that rule. Every failure is
 * expected as an IllegalArgumentException.
 */
package ai.dralavik.core.spec.isa;

import ai.dralavik.core.spec.isa.model.IsaConfig;
import ai.dralavik.core.spec.isa.model.IsaSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IsaSpecReaderTest {

    /**
     * Indentation matters here: these fragments sit two spaces under config, and DATA ends inside
     * the source list, so a case can append another list item or further keys to the shop source.
     */
    private static final String API = "  api:\n    resource_path: specs/api\n    project_path: api\n";
    private static final String DATA = "  data:\n    source:\n      - name: shop\n        resource_path: db/h2\n"
            + "        project_path: db\n";

    @Test
    void readsTheClasspathSpecAndFillsDefaults() {
        IsaSpec spec = new IsaSpecReader().read();

        IsaConfig config = spec.getConfig();
        assertEquals("specs/api", config.getApi().getResourcePath());
        // The test expects iso, isolated and h2 here as defaults filled in by the reader.
        assertEquals("iso", config.getApi().getTimeFormat());
        assertEquals("isolated", config.getData().getPermission());
        assertEquals("h2", config.getData().getSource().get(0).getDbType());
        assertEquals("db/h2", config.getData().getSource().get(0).getResourcePath());
        assertEquals(3, spec.getInstructions().size());
        assertEquals("response_validate", spec.getInstructions().get(2).getInstructionType());
        // The third instruction is expected to be response_validate with data_format json.
        assertEquals("json", spec.getInstructions().get(2).getDataFormat());
    }

    @Test
    void readsAFileSystemPathWithExplicitValues(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("isa.yml");
        // unknown_key under data is expected to be ignored rather than rejected, and the explicit
        // time_format, permission and db_type override the defaults.
        Files.writeString(file, "config:\n  api:\n    resource_path: a\n    project_path: b\n    time_format: epoch\n"
                + "  data:\n    permission: shared\n    unknown_key: ignored\n    source:\n      - name: pg\n"
                + "        resource_path: c\n        project_path: d\n        db_type: postgresql\n");

        IsaSpec spec = new IsaSpecReader(file.toString()).read();

        assertEquals("epoch", spec.getConfig().getApi().getTimeFormat());
        assertEquals("shared", spec.getConfig().getData().getPermission());
        assertEquals("postgresql", spec.getConfig().getData().getSource().get(0).getDbType());
    }

    @Test
    void aMissingFileNamesThePath() {
        // The error message must carry the path it was given, so a missing file can be traced.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new IsaSpecReader("no/such/isa.yml").read());
        assertTrue(e.getMessage().contains("no/such/isa.yml"));
    }

    static Stream<Arguments> invalidSpecs() {
        // Starts an instructions list after config; each case then appends the instruction's own
        // keys at a four-space indent.
        String instruction = "instructions:\n  - name: step\n";
        // Each case pairs a spec with a message fragment. The faults are a missing api or data
        // section, a missing resource_path or project_path, a second source also named shop, and
        // an out-of-range time_format, db_type or permission. The instruction cases cover an
        // unknown instruction_type, a format lacking the named group its type needs (entity,
        // summary or status_code), and a data_format outside the allowed values.
        return Stream.of(
                Arguments.of("config:\n" + DATA, "config must contain 'api'"),
                Arguments.of("config:\n" + API, "config must contain 'data'"),
                Arguments.of("config:\n  api:\n    project_path: b\n" + DATA, "resource_path is required"),
                Arguments.of("config:\n  api:\n    resource_path: a\n" + DATA, "project_path is required"),
                Arguments.of("config:\n" + API + DATA + "      - name: shop\n        resource_path: x\n        project_path: y\n",
                        "must be unique, duplicate: shop"),
                Arguments.of("config:\n" + API + "    time_format: rfc\n" + DATA, "time_format must be one of"),
                Arguments.of("config:\n" + API + DATA + "        db_type: oracle\n", "db_type must be one of"),
                Arguments.of("config:\n" + API + DATA + "    permission: open\n", "permission must be one of"),
                Arguments.of("config:\n" + API + DATA + instruction + "    instruction_type: launch\n",
                        "Unknown instruction_type: launch"),
                Arguments.of("config:\n" + API + DATA + instruction + "    instruction_type: entity_setup\n"
                        + "    format: 'SETUP (?P<table>\\w+)'\n", "requires (?P<entity>...)"),
                Arguments.of("config:\n" + API + DATA + instruction + "    instruction_type: api_call\n"
                        + "    format: 'CALL (?P<name>.+)'\n", "requires (?P<summary>...)"),
                Arguments.of("config:\n" + API + DATA + instruction + "    instruction_type: response_validate\n"
                        + "    format: '(?P<summary>.+) answers'\n    data_format: json\n", "requires (?P<status_code>...)"),
                Arguments.of("config:\n" + API + DATA + instruction + "    instruction_type: response_validate\n"
                        + "    format: '(?P<summary>.+) answers (?P<status_code>\\d+)'\n    data_format: xml\n",
                        "requires data_format to be one of"));
    }

    @ParameterizedTest
    @MethodSource("invalidSpecs")
    void rejectsInvalidSpecs(String yaml, String message, @TempDir Path dir) throws Exception {
        Path file = dir.resolve("isa.yml");
        Files.writeString(file, yaml);

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new IsaSpecReader(file.toString()).read());
        // Passing the actual message as the failure text shows what the reader did say when the
        // expected fragment is missing.
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
