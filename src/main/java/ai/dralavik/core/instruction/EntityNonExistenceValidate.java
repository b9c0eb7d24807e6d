/*
 * For each data table row, queries the entity's table and fails as soon as a matching database row
 * exists. The entity name is resolved through the schemas to a table definition and a data source.
 * One connection is opened per call and closed on exit, even after a failure. When every PK column
 * has a concrete value the PK select is used; otherwise the non-PK values become probe conditions.
 * Every value is resolved for variables and converted to its column type before binding.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.helper.NamingConverter;
import ai.dralavik.core.helper.TypeConverter;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.core.spec.data.model.TableDefinition;

import io.cucumber.datatable.DataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 實體不存在性校驗步驟。
 * <p>
 * 對每筆 DataTable 資料列，以參數綁定執行 SELECT，確認查無資料：
 * <ul>
 *   <li>PK 欄位皆提供 → 以 PK 查詢，存在則 fail</li>
 *   <li>PK 不全 → 以所有非 PK 欄位作為探測條件查詢，存在則 fail</li>
 * </ul>
 *
 * @see TableDefinition 提供探測欄位範圍與 SQL
 */
public class EntityNonExistenceValidate
{
    private final ISAFeatureArgumentResolver resolver;
    private final List<DatabaseSchema> schemas;
    /**
     * Takes a data source name and returns a connection, which assertNotExists owns and closes.
     */
    private final Function<String, Connection> connectionProvider;

    public EntityNonExistenceValidate(ISAFeatureArgumentResolver resolver,
                                      List<DatabaseSchema> schemas,
                                      Function<String, Connection> connectionProvider)
    {
        this.resolver = resolver;
        this.schemas = schemas;
        this.connectionProvider = connectionProvider;
    }

    /**
     * 執行實體不存在性校驗。
     *
     * @param entityName 實體名稱（用於查找 PK 定義及錯誤訊息）
     * @param dataTable  Cucumber DataTable，每行代表一筆實體
     * @throws AssertionError 若實體存在（表示校驗失敗）
     */
    public void assertNotExists(String entityName, DataTable dataTable) throws Exception
    {
        DatabaseSchema.SchemaTablePair pair = DatabaseSchema.findSchemaAndTable(schemas, entityName);
        if (pair == null)
        {
            // Fails before any connection is opened.
            throw new IllegalArgumentException(
                    "[EntityNonExistenceValidate] 找不到 entity '" + entityName + "' 的定義。"
                            + "請確認 entity_to_table_mapping 設定。");
        }
        TableDefinition tableDef = pair.table();
        // Rows are checked in order; the first existing one throws and later rows are not checked.
        List<Map<String, String>> rows = dataTable.asMaps(String.class, String.class);
        try (Connection conn = connectionProvider.apply(pair.schema().getDataSourceName()))
        {
            Set<String> pkColumns = tableDef.getPkColumns();
            for (Map<String, String> row : rows)
            {
                // 嘗試取得全部 PK 欄位值以構建 PK 查詢
                Map<String, Object> pkValues = new LinkedHashMap<>();
                // A table with no PK columns always takes the probe path.
                boolean hasAllPks = !pkColumns.isEmpty();
                for (String pkCol : pkColumns)
                {
                    String pkRaw = NamingConverter.getRowValue(row, pkCol);
                    // A blank cell, or one starting with &, cannot serve as a PK value, so the
                    // whole row falls back to probing.
                    if (pkRaw == null || pkRaw.trim().isEmpty() || pkRaw.trim().startsWith("&"))
                    {
                        hasAllPks = false;
                        break;
                    }
                    // When resolution returns null, the raw cell text is converted instead.
                    Object resolvedPk = resolver.resolveVariable(pkRaw);
                    Object typed = TypeConverter.convertToColumnType(
                            resolvedPk != null ? resolvedPk : pkRaw,
                            tableDef.findColumnType(pkCol));
                    pkValues.put(pkCol, typed);
                }
                if (hasAllPks)
                {
                    // PK 查詢：用 SELECT WHERE PK SQL 過濾，存在則 fail
                    boolean exists = existsByPk(tableDef, pkValues, conn);
                    if (exists)
                    {
                        throw new AssertionError(entityName + " with " + pkValues + " should not exist");
                    }
                }
                else
                {
                    // PK 不全：以所有非 PK 欄位作為探測條件
                    Map<String, Object> conditions = buildProbeConditions(row, tableDef);
                    // A row whose non-PK cells are all blank, &-prefixed or resolve to null cannot
                    // be probed and fails.
                    if (conditions.isEmpty())
                    {
                        throw new AssertionError(
                            "缺少查詢條件：請提供至少一個欄位以檢查不存在性");
                    }
                    // Sets the table definition's query columns to this row's condition columns.
                    // existsByProbe reads the probe SQL and index map only afterwards, so this
                    // call must come first. The setting stays on the shared definition until the
                    // next row replaces it.
                    tableDef.setQueryColumns(new ArrayList<>(conditions.keySet()));
                    boolean exists = existsByProbe(tableDef, conditions, conn);
                    if (exists)
                    {
                        throw new AssertionError(entityName + " with " + conditions + " should not exist");
                    }
                }
            }
        }
    }

    /**
     * 從 DataTable 行建構探測條件（僅非 PK 欄位），對每個值執行變數解析與型別轉換。
     */
    private Map<String, Object> buildProbeConditions(Map<String, String> row, TableDefinition tableDef)
    {
        // PK cells are left out even when some of them are filled.
        Set<String> probeFields = tableDef.getNonPkColumnNames();
        Map<String, Object> conditions = new LinkedHashMap<>();
        for (String fieldName : probeFields)
        {
            String expected = NamingConverter.getRowValue(row, fieldName);
            if (expected == null)
            {
                continue;
            }
            String trim = expected.trim();
            if (trim.isEmpty() || trim.startsWith("&"))
            {
                continue;
            }
            Object rv = resolver.resolveVariable(expected);
            // A cell that resolves to null is dropped rather than matched as NULL.
            if (rv != null)
            {
                Object typed = TypeConverter.convertToColumnType(rv, tableDef.findColumnType(fieldName));
                conditions.put(fieldName, typed);
            }
        }
        return conditions;
    }

    /**
     * 以 PK SQL 查詢判斷實體是否存在。
     * @return true 表示存在（應 fail），false 表示不存在（通過）
     */
    private boolean existsByPk(TableDefinition tableDef, Map<String, Object> pkValues, Connection conn) throws SQLException
    {
        String selectSql = tableDef.getSelectSql();
        Map<String, Integer> columnIndex = tableDef.getSelectWhereColumnIndex();
        try (PreparedStatement ps = conn.prepareStatement(selectSql))
        {
            // Each PK value is bound at its placeholder position; a column with no index in the
            // map is skipped.
            for (Map.Entry<String, Object> entry : pkValues.entrySet())
            {
                Integer idx = columnIndex.get(entry.getKey());
                if (idx != null)
                {
                    ps.setObject(idx, TypeConverter.toJdbcValue(entry.getValue()));
                }
            }
            try (ResultSet rs = ps.executeQuery())
            {
                // One returned row is enough to count as existing.
                return rs.next();
            }
        }
    }

    /**
     * 以探測條件 SQL 判斷實體是否存在。
     * @return true 表示存在（應 fail），false 表示不存在（通過）
     */
    private boolean existsByProbe(TableDefinition tableDef, Map<String, Object> conditions, Connection conn) throws SQLException
    {
        String sql = tableDef.getSelectByValuesSql();
        Map<String, List<Integer>> columnIndex = tableDef.getSelectByValuesIndex();
        try (PreparedStatement ps = conn.prepareStatement(sql))
        {
            // Each column has two placeholders and both receive the same value, from the first two
            // listed positions. A column with no entry in conditions binds whatever toJdbcValue
            // returns for null.
            for (Map.Entry<String, List<Integer>> entry : columnIndex.entrySet())
            {
                String colName = entry.getKey();
                List<Integer> indices = entry.getValue();
                Object value = conditions.get(colName);
                Object jdbcValue = TypeConverter.toJdbcValue(value);
                ps.setObject(indices.get(0), jdbcValue);
                ps.setObject(indices.get(1), jdbcValue);
            }
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next();
            }
        }
    }

    public ISAFeatureArgumentResolver getResolver()
    {
        return resolver;
    }

    public List<DatabaseSchema> getSchemas()
    {
        return schemas;
    }

    public Function<String, Connection> getConnectionProvider()
    {
        return connectionProvider;
    }
}
