package ai.dralavik.core.dialect;

import ai.dralavik.core.spec.data.IdentifierUtils;
import ai.dralavik.core.spec.data.model.ColumnDefinition;
import ai.dralavik.core.spec.data.model.TableDefinition;

import java.util.List;

/**
 * PostgreSQL 資料庫方言。
 * <ul>
 *   <li>{@code TRUNCATE TABLE ... CASCADE}</li>
 *   <li>FK 透過 {@code CASCADE} 自動處理，不需停用約束</li>
 *   <li>auto-increment 需個別執行 {@code ALTER SEQUENCE ... RESTART WITH 1}</li>
 * </ul>
 */
public class PostgresDialect implements DatabaseDialect {

    @Override
    public CleanupPlan buildCleanupPlan(final List<TableDefinition> tables) {
        final CleanupPlan.Builder builder = CleanupPlan.builder();

        // No FK toggle is ever added, so both FK arrays are always empty. CASCADE also truncates
        // tables that reference this one, even if they are not listed.
        for (final TableDefinition table : tables) {
            final String quotedName = quoteQualifiedName(table, table.getTableName());
            builder.addTableCleanup(table.getTableName(), "TRUNCATE TABLE " + quotedName + " CASCADE");

            for (final ColumnDefinition col : table.getColumns()) {
                if (col.isAutoIncrement()) {
                    // The name follows the table_column_seq form and lives in the table's schema,
                    // so schema and sequence name are quoted separately. E.g. table public.orders
                    // and column id give "public"."orders_id_seq".
                    final String seqName = table.getTableName() + "_" + col.getName() + "_seq";
                    builder.addTableCleanup(table.getTableName(),
                            "ALTER SEQUENCE " + quoteQualifiedName(table, seqName)
                            + " RESTART WITH 1");
                }
            }
        }

        return builder.build();
    }

    /**
     * 若表定義中有 schema，回傳 {@code "schema"."name"} 格式；
     * 否則僅回傳帶引號的名稱（表名或序列名）。
     */
    private String quoteQualifiedName(final TableDefinition table, final String name) {
        // Schema and name are quoted separately, so the dot stays a separator and does not become
        // part of one identifier.
        final String quotedTable = IdentifierUtils.quoteIdentifier(name, table.getDbType());
        final String schema = table.getSchemaName();
        if (schema != null && !schema.isEmpty()) {
            return IdentifierUtils.quoteIdentifier(schema, table.getDbType()) + "." + quotedTable;
        }
        return quotedTable;
    }
}
