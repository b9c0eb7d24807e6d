/*
 * Builds a SQL Server cleanup plan: each table gets a DELETE and, if any of its columns is
 * auto-increment, one identity reseed. Once any column in any table declares a foreign key, every
 * listed table gets its constraints disabled before cleanup and re-enabled after.
 */
package ai.dralavik.core.dialect;

import ai.dralavik.core.spec.data.model.ColumnDefinition;
import ai.dralavik.core.spec.data.model.TableDefinition;

import java.util.List;

/**
 * Microsoft SQL Server 資料庫方言。
 * <ul>
 *   <li>DELETE + {@code DBCC CHECKIDENT('table', RESEED, 0)}</li>
 *   <li>FK 使用 {@code ALTER TABLE ... NOCHECK CONSTRAINT ALL} 停用再 {@code WITH CHECK CHECK CONSTRAINT ALL} 啟用</li>
 * </ul>
 */
public class MssqlDialect implements DatabaseDialect {

    @Override
    public CleanupPlan buildCleanupPlan(final List<TableDefinition> tables) {
        final CleanupPlan.Builder builder = CleanupPlan.builder();
        boolean hasFk = false;

        for (final TableDefinition table : tables) {
            final String qualifiedName = table.getQualifiedTableName();

            builder.addTableCleanup(table.getTableName(), "DELETE FROM " + qualifiedName);

            boolean hasAutoInc = false;
            for (final ColumnDefinition col : table.getColumns()) {
                if (!hasAutoInc && col.isAutoIncrement()) {
                    hasAutoInc = true;
                }
                if (!hasFk && col.getForeignKey() != null && !col.getForeignKey().isEmpty()) {
                    hasFk = true;
                }
            }
            // Only one CHECKIDENT per table is added, however many auto-increment columns it has,
            // since the reseed targets the table rather than a column.
            if (hasAutoInc) {
                builder.addTableCleanup(table.getTableName(),
                        "DBCC CHECKIDENT('" + qualifiedName + "', RESEED, 0)");
            }
        }

        // Constraint statements are added for all tables, including those without foreign keys;
        // WITH CHECK re-validates existing rows when constraints come back on.
        if (hasFk) {
            for (final TableDefinition table : tables) {
                final String qualifiedName = table.getQualifiedTableName();
                builder.addDisableFkSql("ALTER TABLE " + qualifiedName + " NOCHECK CONSTRAINT ALL");
                builder.addEnableFkSql("ALTER TABLE " + qualifiedName + " WITH CHECK CHECK CONSTRAINT ALL");
            }
        }

        return builder.build();
    }
}
