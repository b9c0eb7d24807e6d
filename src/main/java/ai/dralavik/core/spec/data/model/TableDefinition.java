/*
 * Describes one table: its name, optional schema, columns, primary-key set, declared query columns
 * and database type. From these it builds two SELECT statements on first request and caches them:
 * one filtered by primary key and one by the query columns, each with a map from column to
 * PreparedStatement placeholder positions. Setters that change what a statement embeds clear the
 * matching cache, so the next getter rebuilds it. Changes made in place to the lists or sets
 * returned by getters do not clear any cache.
 */
package ai.dralavik.core.spec.data.model;

import ai.dralavik.core.spec.data.IdentifierUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表定义
 * <p>
 * SQL 构建延迟到首次 getter 访问，相关字段变化时缓存失效。
 */
public class TableDefinition {

    private String tableName;
    /** Database schema name (operational, not serialized) */
    @JsonIgnore
    private String schemaName;
    private String comment;
    private List<ColumnDefinition> columns = new ArrayList<>();
    /**
     * The set's iteration order fixes the placeholder order in the primary-key WHERE clause.
     */
    private Set<String> pkColumns = new LinkedHashSet<>();
    /** Field names declared in query_columns */
    private List<String> queryColumns = new ArrayList<>();

    /** Database type (operational field, not serialized) */
    @JsonIgnore
    private String dbType;

    // ==================== 延迟构建的 SQL ====================

    private String selectSql;

    /** 参数化批量验证 SQL（使用 query_columns 构建 WHERE 子句） */
    private String selectByValuesSql;

    /** 列名 → PreparedStatement 占位符索引（从 1 开始），主键列 */
    private Map<String, Integer> selectWhereColumnIndex;

    /** 查询列名 → 查询条件占位符索引列表 (indices in selectByValuesSql) */
    private Map<String, List<Integer>> selectByValuesIndex;

    // ==================== 构造器 ====================

    public TableDefinition() {}

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    // ==================== Getters / Setters ====================

    public String getTableName() { return tableName; }
    /**
     * The name is embedded in both statements, so both caches are cleared.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        invalidateSqlCache();
    }

    public String getSchemaName() { return schemaName; }
    /**
     * The schema becomes part of the qualified name in both statements, so both caches are
     * cleared.
     */
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        invalidateSqlCache();
    }

    /**
     * Returns the fully qualified table name: {@code schemaName.tableName} if schema is set,
     * otherwise just {@code tableName}.
     */
    @JsonIgnore
    public String getQualifiedTableName() {
        // A null schema and an empty schema are treated the same. With schema "sales" and table
        // "orders" this returns "sales.orders", with neither part quoted.
        if (schemaName != null && !schemaName.isEmpty()) {
            return schemaName + "." + tableName;
        }
        return tableName;
    }

    /**
     * Returns the fully qualified, dialect-quoted table name, or just the quoted table name
     * if no schema is set.
     */
    @JsonIgnore
    public String getQuotedQualifiedTableName() {
        // Schema and table are quoted separately for the current database type and then joined
        // with a dot.
        String quotedTable = IdentifierUtils.quoteIdentifier(tableName, dbType);
        if (schemaName != null && !schemaName.isEmpty()) {
            return IdentifierUtils.quoteIdentifier(schemaName, dbType) + "." + quotedTable;
        }
        return quotedTable;
    }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }

    public List<ColumnDefinition> getColumns() { return columns; }
    public void setColumns(List<ColumnDefinition> columns) {
        this.columns = columns;
        invalidateSqlCache();
    }

    public Set<String> getPkColumns() { return pkColumns; }
    public void setPkColumns(Set<String> pkColumns) {
        this.pkColumns = pkColumns;
        invalidateSqlCache();
    }

    /**
     * 获取已声明的查询字段名列表（来自 query_columns）。
     *
     * @return 声明的查询字段名列表
     */
    public List<String> getQueryColumns() { return queryColumns; }

    /**
     * Only the by-values statement reads query columns, so the primary-key SELECT cache is kept.
     */
    public void setQueryColumns(List<String> queryColumns) {
        this.queryColumns = queryColumns;
        invalidateSelectByValuesCache();
    }

    /**
     * 获取数据库类型
     */
    public String getDbType() { return dbType; }

    /**
     * The cached SQL is not cleared here. The type must be set before the first SQL getter for its
     * quoting and PostgreSQL casts to apply.
     */
    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    // ==================== 延迟构建的 SQL 访问 ====================

    /**
     * 获取 SELECT SQL，首次访问时延迟构建。
     */
    public String getSelectSql() {
        ensureSelectBuilt();
        return selectSql;
    }

    /**
     * 获取 SELECT 的列名→PreparedStatement 占位符索引映射（不可修改），首次访问时延迟构建。
     */
    public Map<String, Integer> getSelectWhereColumnIndex() {
        // The map is unmodifiable. It is keyed by primary-key column name, and the values are
        // 1-based positions in the WHERE clause of getSelectSql.
        ensureSelectBuilt();
        return selectWhereColumnIndex;
    }

    /**
     * 获取参数化批量验证 SQL（使用 query_columns 构建 WHERE 子句），首次访问时延迟构建。
     */
    public String getSelectByValuesSql() {
        ensureSelectByValuesBuilt();
        return selectByValuesSql;
    }

    /**
     * 获取查询列名→占位符索引列表映射（不可修改），首次访问时延迟构建。
     */
    public Map<String, List<Integer>> getSelectByValuesIndex() {
        // Each query column maps to two consecutive 1-based positions. The caller binds the same
        // value, or null, to both.
        ensureSelectByValuesBuilt();
        return selectByValuesIndex;
    }

    // ==================== 工具方法 ====================

    /**
     * 根据列名查找列类型
     */
    public String findColumnType(String columnName) {
        // Uses an exact, case-sensitive name match. The first matching column wins, and null means
        // no column has that name.
        for (ColumnDefinition col : columns) {
            if (col.getName().equals(columnName)) {
                return col.getType();
            }
        }
        return null;
    }

    /**
     * 获取非主键列名集合
     */
    @JsonIgnore
    public Set<String> getNonPkColumnNames() {
        // Keeps column order. Primary-key names with no matching column have no effect on the
        // result.
        Set<String> result = new LinkedHashSet<>();
        for (ColumnDefinition col : columns) {
            result.add(col.getName());
        }
        result.removeAll(pkColumns);
        return result;
    }

    /**
     * 获取主键列定义列表
     */
    public List<ColumnDefinition> getPkColumnDefinitions() {
        // Results follow column order, not primary-key set order. Key names without a column
        // definition are skipped.
        List<ColumnDefinition> result = new ArrayList<>();
        for (ColumnDefinition col : columns) {
            if (pkColumns.contains(col.getName())) {
                result.add(col);
            }
        }
        return result;
    }

    // ==================== 内部 SQL 构建 ====================

    private void ensureSelectBuilt() {
        // A non-null selectSql marks the cache as built. The index map is always rebuilt together
        // with it.
        if (selectSql != null) return; // 已构建

        selectWhereColumnIndex = new LinkedHashMap<>();
        StringBuilder colNames = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) colNames.append(", ");
            colNames.append(IdentifierUtils.quoteIdentifier(columns.get(i).getName(), dbType));
        }

        StringBuilder whereClause = new StringBuilder();
        // With no primary-key columns there is no WHERE clause, and the statement returns every
        // row.
        if (!pkColumns.isEmpty()) {
            whereClause.append(" WHERE ");
            // Counting starts at 1 to match JDBC parameter numbering. For keys {id, ver} the
            // clause is "WHERE id=? AND ver=?" with each name quoted, and the map holds id=1 and
            // ver=2.
            int index = 1;
            int j = 0;
            for (String pk : pkColumns) {
                if (j > 0) whereClause.append(" AND ");
                whereClause.append(IdentifierUtils.quoteIdentifier(pk, dbType)).append("=?");
                selectWhereColumnIndex.put(pk, index++);
                j++;
            }
        }

        selectSql = "SELECT " + colNames + " FROM " + getQuotedQualifiedTableName() + whereClause;
        // The map is wrapped only after it is filled, so callers get a read-only view.
        selectWhereColumnIndex = Collections.unmodifiableMap(selectWhereColumnIndex);
    }

    /**
     * Clearing the primary-key SELECT also clears the by-values statement, because every setter
     * that calls this changes something both statements use.
     */
    private void invalidateSqlCache() {
        selectSql = null;
        selectWhereColumnIndex = null;
        invalidateSelectByValuesCache();
    }

    private void invalidateSelectByValuesCache() {
        selectByValuesSql = null;
        selectByValuesIndex = null;
    }

    /**
     * 构建参数化批量验证 SQL。
     * <p>
     * 每个查询列生成条件 {@code (? IS NULL OR col=?)}；PostgreSQL 下第一个参数以列类型 CAST，
     * 未知列类型时使用 VARCHAR。
     */
    private void ensureSelectByValuesBuilt() {
        // A non-null selectByValuesSql marks this cache as built, as selectSql does for the other
        // statement.
        if (selectByValuesSql != null) return;

        selectByValuesIndex = new LinkedHashMap<>();

        // 构建 columnName → columnType 的快速查找映射（用于 PG CAST）
        Map<String, String> columnTypeMap = new LinkedHashMap<>();
        // If two columns share a name, the last definition's type wins.
        for (ColumnDefinition col : columns) {
            columnTypeMap.put(col.getName(), col.getType());
        }
        // Only "postgresql" or "postgres" in any letter case turns on casting. Every other type,
        // including null, uses the plain form.
        boolean isPostgres = "postgresql".equalsIgnoreCase(dbType)
                || "postgres".equalsIgnoreCase(dbType);

        // SELECT 列
        StringBuilder colNames = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) colNames.append(", ");
            colNames.append(IdentifierUtils.quoteIdentifier(columns.get(i).getName(), dbType));
        }

        // 构建 WHERE 子句
        StringBuilder whereClause = new StringBuilder();
        // A null or empty query-column list produces no WHERE clause, so the statement matches
        // every row.
        if (queryColumns != null && !queryColumns.isEmpty()) {
            whereClause.append(" WHERE ");
            int index = 1;
            for (int i = 0; i < queryColumns.size(); i++) {
                if (i > 0) whereClause.append(" AND ");
                String col = queryColumns.get(i);
                String quoted = IdentifierUtils.quoteIdentifier(col, dbType);
                if (isPostgres) {
                    // PostgreSQL cannot infer the type of a bare parameter in "? IS NULL", so the
                    // first placeholder is cast to the column's declared type. A query column not
                    // found among the columns falls back to VARCHAR.
                    String colType = columnTypeMap.getOrDefault(col, "VARCHAR");
                    whereClause.append("(CAST(? AS ").append(colType).append(") IS NULL OR ").append(quoted).append("=?)");
                } else {
                    // Binding null to both placeholders makes the condition true and skips this
                    // filter. Binding a value makes it an equality test.
                    whereClause.append("(? IS NULL OR ").append(quoted).append("=?)");
                }
                // Each condition uses two placeholders, so for query columns [name, age] the map
                // holds name=[1,2] and age=[3,4].
                List<Integer> indices = new ArrayList<>();
                indices.add(index++);
                indices.add(index++);
                // A query column listed twice adds two conditions, but only the positions of its
                // last occurrence stay in the map.
                selectByValuesIndex.put(col, Collections.unmodifiableList(indices));
            }
        }

        // The column list and qualified table name are built the same way as in the primary-key
        // SELECT.
        selectByValuesSql = "SELECT " + colNames + " FROM " + getQuotedQualifiedTableName() + whereClause;
        selectByValuesIndex = Collections.unmodifiableMap(selectByValuesIndex);
    }

}
