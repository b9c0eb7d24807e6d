/*
 * Holds SQL for clearing test tables in three groups: statements that switch foreign-key checks
 * off, per-table cleanup statements, and statements that switch them back on. Dialects fill a
 * Builder through chained add calls, then build turns the collected lists into arrays.
 */
package ai.dralavik.core.dialect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 資料庫清理計畫，包含 FK 約束切換和各表的清理 SQL。
 * <p>
 * 使用 Builder 模式建構，由 {@link DatabaseDialect#buildCleanupPlan} 產生。
 * </p>
 */
public class CleanupPlan {

    private final String[] disableFkSql;
    private final Map<String, String[]> tableCleanupSql;
    private final String[] enableFkSql;

    public CleanupPlan(final String[] disableFkSql,
                       final Map<String, String[]> tableCleanupSql,
                       final String[] enableFkSql) {
        this.disableFkSql = disableFkSql;
        this.tableCleanupSql = tableCleanupSql;
        this.enableFkSql = enableFkSql;
    }

    /** 停用 FK 約束的 SQL 陳述式。 */
    public String[] getDisableFkSql() { return disableFkSql; }

    /** 以表名為鍵、清理 SQL 陣列為值的 map。 */
    public Map<String, String[]> getTableCleanupSql() { return tableCleanupSql; }

    /** 啟用 FK 約束的 SQL 陳述式。 */
    public String[] getEnableFkSql() { return enableFkSql; }

    /** 建立 Builder。 */
    public static Builder builder() { return new Builder(); }

    /**
     * {@link CleanupPlan} 的 Builder。
     */
    public static class Builder {
        private final List<String> disableFkSql = new ArrayList<>();
        /**
         * A LinkedHashMap keeps tables in first-insertion order, and build copies them into
         * another LinkedHashMap, so the plan lists tables in the order dialects added them.
         */
        private final Map<String, List<String>> tableCleanupSql = new LinkedHashMap<>();
        private final List<String> enableFkSql = new ArrayList<>();

        public Builder addDisableFkSql(final String sql) {
            disableFkSql.add(sql);
            return this;
        }

        public Builder addTableCleanup(final String tableName, final String... sqls) {
            // A repeated table name appends to its existing list, e.g. DELETE then ALTER give one
            // entry holding both in that order; passing no SQL still registers the table with an
            // empty list.
            tableCleanupSql.computeIfAbsent(tableName, k -> new ArrayList<>());
            tableCleanupSql.get(tableName).addAll(Arrays.asList(sqls));
            return this;
        }

        public Builder addEnableFkSql(final String sql) {
            enableFkSql.add(sql);
            return this;
        }

        /**
         * Each call makes fresh arrays and a fresh map, so add calls made after build leave an
         * already built plan unchanged.
         */
        public CleanupPlan build() {
            final Map<String, String[]> tableMap = new LinkedHashMap<>();
            for (final Map.Entry<String, List<String>> entry : tableCleanupSql.entrySet()) {
                tableMap.put(entry.getKey(), entry.getValue().toArray(String[]::new));
            }
            return new CleanupPlan(
                    disableFkSql.toArray(String[]::new),
                    tableMap,
                    enableFkSql.toArray(String[]::new)
            );
        }
    }
}
