/*
 * Tests that EntityDdlReader turns a folder holding entity_to_table_mapping.yml and .sql files
 * into a DatabaseSchema whose tables carry columns, keys, defaults, checks and comments. They also
 * cover parseDdl on raw DDL with quoted, schema-qualified and bracketed names. The read helper
 * points an IsaDataSourceConfig at a directory, so the temp-folder tests write the yml and SQL
 * first and then read. TestSupport.readSchema supplies fixture schemas by name, here h2 and mysql.
 * Other tests check entity lookup across several schemas, a rebuilt mapping, a folder inside a jar
 * reached through the thread's context class loader, and the errors raised for incomplete folders.
 */
package ai.dralavik.core.spec.data;

import ai.dralavik.core.TestSupport;
import ai.dralavik.core.spec.data.model.ColumnDefinition;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.core.spec.data.model.TableDefinition;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityDdlReaderTest {

    /**
     * Matches the column name exactly and with case; orElseThrow makes a missing column fail the
     * test with NoSuchElementException instead of yielding null.
     */
    private static ColumnDefinition column(TableDefinition table, String name) {
        return table.getColumns().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Only the resource path is set, so the directory is the one thing that varies between
     * temp-folder reads; every other source setting keeps its default.
     */
    private static DatabaseSchema read(Path dir) {
        IsaDataSourceConfig source = new IsaDataSourceConfig();
        source.setResourcePath(dir.toString());
        return new EntityDdlReader(source).read();
    }

    @Test
    void readsTheDataFolderAndMapsEntities() {
        DatabaseSchema schema = TestSupport.readSchema("h2");

        // The h2 fixture yields three tables, reached below through the entity names user, order
        // and orderItem rather than their table names.
        assertEquals(3, schema.getTables().size());
        TableDefinition users = schema.findByEntityName("user");
        assertEquals("users", users.getTableName());
        assertEquals(Set.of("id"), users.getPkColumns());
        assertTrue(column(users, "id").isAutoIncrement());
        assertTrue(column(users, "user_name").isNotNull());
        assertEquals("login name", column(users, "user_name").getComment());
        assertTrue(column(users, "email").isUnique());
        assertEquals("TRUE", column(users, "active").getDefaultValue());
        assertEquals("balance >= 0", column(users, "balance").getCheckConstraint());
        assertEquals("DECIMAL(10,2)", column(users, "balance").getType());
        // The expected query columns leave out id, the auto-increment primary key.
        assertEquals(List.of("user_name", "email", "active", "balance", "score"), users.getQueryColumns());
        // Foreign keys are compared as the text table.column.
        assertEquals("users.id", column(schema.findByEntityName("order"), "user_id").getForeignKey());
        assertEquals("new", column(schema.findByEntityName("order"), "status").getDefaultValue());
        // Copying the key set into a list compares its iteration order, which must be order_id
        // then sku.
        assertEquals(List.of("order_id", "sku"), List.copyOf(schema.findByEntityName("orderItem").getPkColumns()));
    }

    @Test
    void parsesQuotedQualifiedAndDialectForms() {
        // A default IsaDataSourceConfig with no path is enough because parseDdl works on the
        // string alone. The input mixes IF NOT EXISTS with a double-quoted, schema-qualified name,
        // a line comment holding a comma, bracketed names, IDENTITY(1,1), a named foreign-key
        // constraint, a table COMMENT and a table-level composite key.
        List<TableDefinition> tables = new EntityDdlReader(new IsaDataSourceConfig()).parseDdl(
                "CREATE TABLE IF NOT EXISTS \"sales\".\"Order\" (\n"
                + "  id SERIAL,\n"
                + "  note TEXT -- free text, with a comma\n"
                + ");\n"
                + "create table [dbo].[Items] (id INT IDENTITY(1,1) PRIMARY KEY, order_id INT,\n"
                + "  CONSTRAINT fk_items FOREIGN KEY (order_id) REFERENCES [dbo].[Order](id)) COMMENT 'lines';\n"
                + "CREATE TABLE pairs (a INT, b INT, PRIMARY KEY (A, B));");

        TableDefinition order = tables.get(0);
        assertEquals("sales", order.getSchemaName());
        assertEquals("Order", order.getTableName());
        // id is declared only as SERIAL, yet the test expects it to count as both primary key and
        // auto-increment.
        assertTrue(column(order, "id").isPrimaryKey());
        assertTrue(column(order, "id").isAutoIncrement());
        // The line comment after note must not be split into another column at its comma.
        assertEquals(List.of("note"), order.getQueryColumns());
        TableDefinition items = tables.get(1);
        assertEquals("dbo", items.getSchemaName());
        assertEquals("lines", items.getComment());
        assertTrue(column(items, "id").isAutoIncrement());
        // The foreign-key text keeps the referenced table's name but drops both the brackets and
        // the dbo schema.
        assertEquals("Order.id", column(items, "order_id").getForeignKey());
        // Key columns keep the case written in the PRIMARY KEY clause, A and B, not the lowercase
        // case of the column declarations.
        assertEquals(List.of("A", "B"), List.copyOf(tables.get(2).getPkColumns()));
    }

    @Test
    void readsATableWhoseLineCommentHoldsAnApostrophe() {
        TableDefinition items = TestSupport.readSchema("h2").findByEntityName("orderItem");

        // Both columns and the note comment must survive, so the apostrophe in the line comment
        // must not open a string literal that swallows the rest of the table.
        assertEquals(List.of("qty", "note"), items.getQueryColumns());
        assertEquals("gift note", column(items, "note").getComment());
    }

    @Test
    void findsEntitiesAcrossSeveralSchemas() {
        DatabaseSchema h2 = TestSupport.readSchema("h2");
        DatabaseSchema mysql = TestSupport.readSchema("mysql");
        List<DatabaseSchema> schemas = List.of(h2, mysql);

        // The first schema in list order that maps the entity wins, so swapping the list returns
        // mysql; an unknown entity gives null rather than an exception.
        assertSame(h2, DatabaseSchema.findSchemaAndTable(schemas, "user").schema());
        assertSame(mysql, DatabaseSchema.findSchemaAndTable(List.of(mysql, h2), "user").schema());
        assertEquals("order_items", DatabaseSchema.findSchemaAndTable(List.of(mysql, h2), "orderItem").table().getTableName());
        assertNull(DatabaseSchema.findSchemaAndTable(schemas, "invoice"));
    }

    @Test
    void aQuotedMappingStillFindsItsTableAfterARebuild(@TempDir Path dir) throws Exception {
        // The mapping value is single-quoted YAML around a double-quoted name, so the table name
        // kept is "Order" with its quotes.
        Files.writeString(dir.resolve("entity_to_table_mapping.yml"), "entity_to_table_mapping:\n  - order: '\"Order\"'\n");
        Files.writeString(dir.resolve("a.sql"), "CREATE TABLE \"Order\" (id INT PRIMARY KEY);");
        DatabaseSchema schema = read(dir);
        assertEquals("\"Order\"", schema.findByEntityName("order").getTableName());

        // Setting the mapping back onto the schema rebuilds the lookup, and the quoted name must
        // still resolve afterwards.
        schema.setEntityTableMapping(schema.getEntityTableMapping());
        assertEquals("\"Order\"", schema.findByEntityName("order").getTableName());
    }

    @Test
    void aFolderInsideAJarFallsBackToThePlainPath(@TempDir Path dir) throws Exception {
        // The jar holds only the directory entry jarred/ddl/, with no mapping file or SQL inside
        // it.
        Path jar = dir.resolve("ddl.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("jarred/ddl/"));
        }
        IsaDataSourceConfig source = new IsaDataSourceConfig();
        source.setResourcePath("jarred/ddl");
        // The reader is expected to find resource paths through the context class loader, so the
        // jar loader is swapped in, and the finally block restores the previous loader for later
        // tests.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, previous)) {
            Thread.currentThread().setContextClassLoader(loader);
            // Found only as a folder inside a jar, the path falls back to a plain filesystem path
            // that does not exist, which gives an empty schema instead of an error.
            assertTrue(new EntityDdlReader(source).read().getTables().isEmpty());
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    void rejectsIncompleteFolders(@TempDir Path dir) throws Exception {
        // Each step adds just what the previous error asked for, so the checks are met in order:
        // mapping file, then at least one .sql file, then unique table names across files, then
        // every mapped table being defined.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> read(dir)).getMessage()
                .contains("entity_to_table_mapping.yml not found"));

        Files.writeString(dir.resolve("entity_to_table_mapping.yml"), "entity_to_table_mapping:\n  - user: users\n");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> read(dir)).getMessage()
                .contains("No .sql files found"));

        Files.writeString(dir.resolve("a.sql"), "CREATE TABLE users (id INT PRIMARY KEY);");
        // The same table name in two files is rejected even though both definitions are identical.
        Files.writeString(dir.resolve("b.sql"), "CREATE TABLE users (id INT PRIMARY KEY);");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> read(dir)).getMessage()
                .contains("Duplicate table name: users"));

        Files.writeString(dir.resolve("b.sql"), "CREATE TABLE orders (id INT PRIMARY KEY);");
        // The mapping now names invoices, which no SQL file defines, so the error message must
        // name that table.
        Files.writeString(dir.resolve("entity_to_table_mapping.yml"), "entity_to_table_mapping:\n  - invoice: invoices\n");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> read(dir)).getMessage().contains("invoices"));
        // A directory that does not exist at all gives an empty schema, unlike the missing-mapping
        // error raised for an existing empty folder.
        assertFalse(read(dir.resolve("missing")).getTables().size() > 0);
    }
}
