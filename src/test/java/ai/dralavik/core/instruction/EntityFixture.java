package ai.dralavik.core.instruction;

import ai.dralavik.core.TestSupport;
import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.spec.data.model.DatabaseSchema;

import org.junit.jupiter.api.AfterEach;

import java.util.List;

import static ai.dralavik.core.TestSupport.table;

/**
 * What a step definition class wires for the entity jobs: the schema read from db/{dbType}, its
 * tables created on the test database, one scenario context and a connection provider.
 */
abstract class EntityFixture {

    final ScenarioContext context = new ScenarioContext();
    final ISAFeatureArgumentResolver resolver = new ISAFeatureArgumentResolver(() -> context);
    DatabaseSchema schema;
    EntitySetup setup;
    EntityValidate validate;
    EntityNonExistenceValidate nonExistence;

    /**
     * Each call re-reads the schema and recreates its tables. The three jobs share one schema list
     * and open connections through TestSupport::connect.
     */
    void useDatabase(String dbType) throws Exception {
        schema = TestSupport.readSchema(dbType);
        TestSupport.createTables(schema);
        List<DatabaseSchema> schemas = List.of(schema);
        setup = new EntitySetup(resolver, schemas, TestSupport::connect);
        validate = new EntityValidate(resolver, schemas, TestSupport::connect);
        nonExistence = new EntityNonExistenceValidate(resolver, schemas, TestSupport::connect);
    }

    /** H2 with ann (id 1, kept as $annId) and bob (id 2). */
    void h2WithTwoUsers() throws Exception {
        useDatabase("h2");
        setup.setup("user", table(
                "| userName | balance | active | birthDate  | wakeTime | createdAt               | score |",
                "| ann      | 10.50   | true   | 2000-01-02 | 07:30:00 | 2024-01-01T10:00:00.250 | 1.5   |",
                "| bob      | 0       | true   | 2001-02-03 | 08:15:00 | 2024-02-01T09:00:00     | 2     |"));
        // Set by hand, not read back: ann is the first row in freshly created tables, so her id is
        // 1.
        context.putObject("annId", 1L);
    }

    @AfterEach
    void dropTables() throws Exception {
        // Null when the test never called useDatabase, or when reading the schema threw. In that
        // case there are no tables to drop.
        if (schema != null) {
            TestSupport.dropTables(schema);
        }
    }
}
