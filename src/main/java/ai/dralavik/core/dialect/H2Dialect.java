/*
 * Builds an H2 cleanup plan: each table gets a DELETE, then one identity restart per
 * auto-increment column, and referential integrity is switched off around the run only when some
 * column declares a non-empty foreign key.
 */
package ai.dralavik.core.dialect;

import ai.dralavik.core.spec.data.model.ColumnDefinition;
import ai.dralavik.core.spec.data.model.TableDefinition;

import java.util.List;

/**
 * H2 資料庫方言。
 * <ul>
 *   <li>DELETE + {@code SET REFERENTIAL_INTEGRITY FALSE/TRUE}</li>
 *   <li>auto-increment 使用 {@code ALTER TABLE ALTER COLUMN RESTART WITH 1}</li>
 * </ul>
 */
public class H2Dialect implements DatabaseDialect {

    @Override
    public CleanupPlan buildCleanupPlan(final List<TableDefinition> tables) {
        final CleanupPlan.Builder builder = CleanupPlan.builder();
        boolean hasFk = false;

        for (final TableDefinition table : tables) {
            final String qualifiedName = table.getQualifiedTableName();

            builder.addTableCleanup(table.getTableName(), "DELETE FROM " + qualifiedName);

            // A table whose id column is auto-increment gets DELETE FROM first and then ALTER
            // TABLE ... ALTER COLUMN id RESTART WITH 1 under its entry; two such columns give two
            // restarts.
            for (final ColumnDefinition col : table.getColumns()) {
                if (col.isAutoIncrement()) {
                    builder.addTableCleanup(table.getTableName(),
                            "ALTER TABLE " + qualifiedName + " ALTER COLUMN " + col.getName() + " RESTART WITH 1");
                }
                if (!hasFk && col.getForeignKey() != null && !col.getForeignKey().isEmpty()) {
                    hasFk = true;
                }
            }
        }

        // One database-wide switch pair covers all tables, so it is added once rather than per
        // table.
        if (hasFk) {
            builder.addDisableFkSql("SET REFERENTIAL_INTEGRITY FALSE")
                   .addEnableFkSql("SET REFERENTIAL_INTEGRITY TRUE");
        }

        return builder.build();
    }
}
