/*
 * Builds a MySQL or MariaDB cleanup plan: each table gets a DELETE and, when it has an
 * auto-increment column, one AUTO_INCREMENT reset to 1. A session-wide foreign-key-checks switch
 * wraps the run when any column declares a foreign key.
 */
package ai.dralavik.core.dialect;

import ai.dralavik.core.spec.data.model.ColumnDefinition;
import ai.dralavik.core.spec.data.model.TableDefinition;

import java.util.List;

/**
 * MySQL / MariaDB 資料庫方言。
 * <ul>
 *   <li>DELETE + {@code SET FOREIGN_KEY_CHECKS=0/1}</li>
 *   <li>auto-increment 使用 {@code ALTER TABLE ... AUTO_INCREMENT = 1}</li>
 * </ul>
 */
public class MysqlDialect implements DatabaseDialect {

    @Override
    public CleanupPlan buildCleanupPlan(final List<TableDefinition> tables) {
        final CleanupPlan.Builder builder = CleanupPlan.builder();
        boolean hasFk = false;

        for (final TableDefinition table : tables) {
            final String qualifiedName = table.getQualifiedTableName();

            builder.addTableCleanup(table.getTableName(), "DELETE FROM " + qualifiedName);

            // Tracked per table, so several auto-increment columns still produce a single ALTER
            // TABLE, which acts on the table's one counter.
            boolean hasAutoInc = false;
            for (final ColumnDefinition col : table.getColumns()) {
                if (!hasAutoInc && col.isAutoIncrement()) {
                    hasAutoInc = true;
                }
                if (!hasFk && col.getForeignKey() != null && !col.getForeignKey().isEmpty()) {
                    hasFk = true;
                }
            }
            if (hasAutoInc) {
                builder.addTableCleanup(table.getTableName(),
                        "ALTER TABLE " + qualifiedName + " AUTO_INCREMENT = 1");
            }
        }

        // An empty table list, or tables without foreign keys, leave both switch lists empty.
        if (hasFk) {
            builder.addDisableFkSql("SET FOREIGN_KEY_CHECKS=0")
                   .addEnableFkSql("SET FOREIGN_KEY_CHECKS=1");
        }

        return builder.build();
    }
}
