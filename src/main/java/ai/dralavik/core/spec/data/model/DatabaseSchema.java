package ai.dralavik.core.spec.data.model;

import ai.dralavik.core.dialect.CleanupPlan;
import ai.dralavik.core.dialect.DatabaseDialect;
import ai.dralavik.core.dialect.DatabaseDialectFactory;
import ai.dralavik.core.spec.data.IdentifierUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库 Schema 定义
 * <p>
 * 包含表定义和实体到表的映射
 */
public class DatabaseSchema {

    private List<TableDefinition> tables = new ArrayList<>();

    /** entity 名称 → TableDefinition 的 Map 视图（延迟构建） */
    private Map<String, TableDefinition> tablesByEntityName;

    /** entity_to_table_mapping 原始反序列化数据 */
    private EntityTableMapping entityTableMapping;

    /** Data source name */
    private String dataSourceName;

    /** Database type (h2, postgresql, mssql, mysql) */
    private String dbType;

    /** 数据库方言（延迟创建，不参与 Jackson 序列化） */
    @JsonIgnore
    private DatabaseDialect dialect;

    /** 清理计划（延迟构建，不参与 Jackson 序列化） */
    @JsonIgnore
    private CleanupPlan cleanupPlan;

    /**
     * 在给定的 Schema 列表中查找实体对应的 Schema 和表定义。
     *
     * @param schemas    数据库 Schema 列表
     * @param entityName 实体名称
     * @return 包含 Schema 和 TableDefinition 的 Pair，若无匹配则返回 null
     */
    public static SchemaTablePair findSchemaAndTable(List<DatabaseSchema> schemas, String entityName) {
        // Returns the first schema in list order whose map has the entity, so when the same entity
        // name is in several schemas, the earlier schema wins. A null list throws.
        for (DatabaseSchema schema : schemas) {
            TableDefinition table = schema.findByEntityName(entityName);
            if (table != null) {
                return new SchemaTablePair(schema, table);
            }
        }
        // Null rather than an exception, so callers must check the result.
        return null;
    }

    /**
     * 包含 Schema 和表定义的记录类型
     *
     * @param schema DatabaseSchema 实例
     * @param table  TableDefinition 实例
     */
    public record SchemaTablePair(DatabaseSchema schema, TableDefinition table) {}

    /**
     * 通过 entity 名称查找 TableDefinition
     */
    public TableDefinition findByEntityName(String entityName) {
        ensureMapBuilt();
        return tablesByEntityName.get(entityName);
    }

    /**
     * 添加 entity → TableDefinition 映射
     */
    public void addTable(String entityName, TableDefinition table) {
        // The lazy map is built first so that explicit entries are layered on the mapping-derived
        // ones and are not lost on a later build.
        ensureMapBuilt();
        tablesByEntityName.put(entityName, table);
        // The list check uses equals, so the same definition registered under two entity names
        // appears once in tables.
        if (!tables.contains(table)) {
            tables.add(table);
        }
    }

    /**
     * 返回 entity 名称 → TableDefinition 的只读 Map 视图
     */
    public Map<String, TableDefinition> getTablesByEntityName() {
        ensureMapBuilt();
        // The view is read-only but live: a later rebuild assigns a new map, and a view taken
        // earlier goes on showing the old one.
        return Collections.unmodifiableMap(tablesByEntityName);
    }

    /**
     * The mutable list is returned; adding to it directly does not invalidate the entity map, so
     * the new table stays unreachable by entity name until setTables or setEntityTableMapping
     * resets the map.
     */
    public List<TableDefinition> getTables() {
        return tables;
    }

    public void setTables(List<TableDefinition> tables) {
        this.tables = tables;
        // Nulling forces ensureMapBuilt to recompute from the new list on the next lookup.
        this.tablesByEntityName = null; // tables 变化，使 map 失效
    }

    /**
     * The map is only built on first access. A cleared map rebuilds from tables and the mapping,
     * which drops any entry that addTable added.
     */
    private void ensureMapBuilt() {
        if (tablesByEntityName != null) return;
        tablesByEntityName = new LinkedHashMap<>();

        // 构建表名 → TableDefinition 索引，用于查找
        Map<String, TableDefinition> tableByName = new LinkedHashMap<>();
        for (TableDefinition t : tables) {
            // Duplicate table names keep only the last definition. Names are indexed bare, as the
            // mapping looks them up, so a name already rewritten to its quoted form is found again.
            tableByName.put(IdentifierUtils.stripQuotes(t.getTableName()), t);
        }

        if (entityTableMapping != null) {
            Map<String, String> mapping = entityTableMapping.asMap();
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String entityName = entry.getKey();
                String mappedTableName = entry.getValue();
                // The mapping value may be quoted, but tables are indexed by the bare name. For
                // example, "\"Order\"" is looked up as the stripped name.
                String lookupName = IdentifierUtils.stripQuotes(mappedTableName);
                TableDefinition t = tableByName.get(lookupName);
                // Mapped entities whose table is absent are skipped silently, and tables with no
                // mapping entry get no entity name.
                if (t != null) {
                    // 用映射值更新 tableName
                    t.setTableName(mappedTableName);
                    tablesByEntityName.put(entityName, t);
                }
            }
        } else {
            // 无映射时，以 tableName 作为 entity 名称
            for (TableDefinition t : tables) {
                tablesByEntityName.put(t.getTableName(), t);
            }
        }
    }

    public EntityTableMapping getEntityTableMapping() {
        return entityTableMapping;
    }

    public void setEntityTableMapping(EntityTableMapping entityTableMapping) {
        // Nulling the map here does not revert table names already rewritten by an earlier build.
        this.entityTableMapping = entityTableMapping;
        this.tablesByEntityName = null; // mapping 变化，使 map 失效
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
        // Dialect and plan both depend on dbType. The table list is not watched, so setTables
        // leaves a stale cached plan.
        this.dialect = null; // 重置，下次使用时重新创建
        this.cleanupPlan = null;
    }

    /**
     * 获取清理计划（自动创建方言和构建清理计划）
     *
     * @return 清理计划，若无表则返回 null
     */
    public CleanupPlan getCleanupPlan() {
        if (cleanupPlan != null) return cleanupPlan;
        // An empty schema yields null and not an empty plan; the null is not cached, so it is
        // rechecked on every call.
        if (tables.isEmpty()) return null;
        ensureDialectBuilt();
        cleanupPlan = dialect.buildCleanupPlan(tables);
        return cleanupPlan;
    }

    private void ensureDialectBuilt() {
        if (dialect == null) {
            dialect = DatabaseDialectFactory.create(dbType);
        }
    }
}
