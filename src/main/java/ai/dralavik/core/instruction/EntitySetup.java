/*
 * Inserts the rows of a Cucumber DataTable into the database table that an entity name maps to,
 * one parameterized INSERT per row. setup finds the schema and table, merges dot/bracket headers
 * into JSON columns, turns the rows into header-keyed maps, and drops context-key headers from the
 * data columns. insertRow binds each resolved and type-converted value. When context keys exist,
 * it reads the new row back through the generated key or an all-columns WHERE match, and the
 * resolver stores variables from it. The JSON helpers are static and rebuild the DataTable before
 * any column mapping happens.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.helper.NamingConverter;
import ai.dralavik.core.helper.TypeConverter;
import ai.dralavik.core.spec.data.IdentifierUtils;
import ai.dralavik.core.spec.data.model.ColumnDefinition;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.core.spec.data.model.EntityTableMapping;
import ai.dralavik.core.spec.data.model.TableDefinition;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import io.cucumber.datatable.DataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISA 指令 SETUP entity DataTable — 將測試資料寫入資料庫（INSERT）。
 *
 * <p>entity 名稱透過 Schema 中的 entityTableMapping 解析為實際資料表名。
 * DataTable 結構：第一列為 header（欄位名稱或 context key），後續為資料列。
 * 資料值支援變數替換（如 &#36;userId）。
 *
 * Context key header（以 {@code <} 或 {@code >} 開頭）不會寫入資料表；
 * 有 context key 時，INSERT 後會回查剛插入的 row，並由 resolver 擷取變數。
 *
 * 範例：
 * <pre>
 * Given SETUP order 訂單資料：
 *   | &lt;orderId | userId         | status  | total |
 *   | uuid-1     | &#36;userId     | pending | 100   |
 *   | uuid-2     | &#36;user2      | active  | 200   |
 * </pre>
 */
public class EntitySetup {
    private static final System.Logger LOG = System.getLogger(EntitySetup.class.getName());

    /**
     * Resolves $variables in cell values, parses context-key headers and stores the extracted
     * variables.
     */
    private final ISAFeatureArgumentResolver resolver;
    /**
     * Searched by entity name on every setup call; also supplies the list of known entities for
     * the not-found error.
     */
    private final List<DatabaseSchema> schemas;
    /**
     * Maps a schema's data source name to a JDBC connection; setup opens one per call and closes
     * it after the last row.
     */
    private final Function<String, Connection> connectionProvider;

    public EntitySetup(ISAFeatureArgumentResolver resolver, List<DatabaseSchema> schemas,
                        Function<String, Connection> connectionProvider) {
        this.resolver = resolver;
        this.schemas = schemas;
        this.connectionProvider = connectionProvider;
    }

    /**
     * 執行 SETUP entity DataTable。
     *
     * @param entityName entity 名稱（透過 schema 的 entityTableMapping 解析）
     * @param dataTable  測試資料（第一列為 header，含變數替換）
     */
    public void setup(String entityName, DataTable dataTable) throws Exception {
        // Both checks fail fast, before any schema lookup or connection is opened.
        if (entityName == null || entityName.isBlank()) {
            throw new IllegalArgumentException("[EntitySetup] 缺少 entity 名稱。");
        }
        if (dataTable == null) {
            throw new IllegalArgumentException("[EntitySetup] 缺少 DataTable。");
        }

        // A null result means no schema knows the entity, so the error lists what does exist.
        var pair = DatabaseSchema.findSchemaAndTable(schemas, entityName);
        if (pair == null) {
            List<String> availableEntities = new ArrayList<>();
            for (DatabaseSchema schema : schemas) {
                // A schema without an entity mapping offers its raw table names as entity names
                // instead.
                EntityTableMapping mapping = schema.getEntityTableMapping();
                if (mapping != null) {
                    availableEntities.addAll(mapping.asMap().keySet());
                } else {
                    for (TableDefinition table : schema.getTables()) {
                        availableEntities.add(table.getTableName());
                    }
                }
            }
            throw new IllegalArgumentException(
                    "[EntitySetup] 找不到 entity '" + entityName
                            + "'。可用的 entity: " + availableEntities);
        }

        // The returned pair fixes both the data source and the table definition used for every
        // row.
        DatabaseSchema schema = pair.schema();
        TableDefinition tableDef = pair.table();
        String dataSourceName = schema.getDataSourceName();

        // JSON dot/bracket header → 重組 JSON string 欄位
        dataTable = rewriteJsonPathHeaders(dataTable, resolver);

        // The header row is read after the JSON rewrite, so merged roots such as metadata appear
        // here and their dotted forms do not.
        List<String> headers = new ArrayList<>(dataTable.row(0));
        // Each map is keyed by header text; a short row is padded with empty strings.
        List<Map<String, String>> rows = dataTableToMaps(dataTable);

        // Parse context keys from header (e.g. "<userId")
        Map<Integer, String> contextKeyMap = resolver.parseContextKeys(headers);

        // Context-key headers (>/<) are not data columns
        List<String> dataHeaders = new ArrayList<>();
        for (String header : headers) {
            // The text is trimmed only for the prefix test; the untrimmed header is kept so it
            // still matches the keys of the row maps.
            String trimmed = header.trim();
            if (!trimmed.startsWith(">") && !trimmed.startsWith("<")) {
                dataHeaders.add(header);
            }
        }

        // The database type controls identifier quoting and the MSSQL IDENTITY skip in insertRow.
        String dbType = schema.getDbType();
        // 有 context key 時需要 SELECT 回查已插入的 row
        boolean needsSelect = !contextKeyMap.isEmpty();

        // One connection serves every row of this table, and try-with-resources closes it even
        // when an insert throws part way through.
        try (Connection conn = connectionProvider.apply(dataSourceName)) {
            for (Map<String, String> row : rows) {
                // Rows are inserted in table order; a failure stops the loop, and rows already
                // sent are left as the connection handled them.
                Map<String, Object> insertedRow = insertRow(
                        conn, row, dataHeaders,
                        tableDef, dbType, needsSelect);

                // Store inserted field values into context store
                if (needsSelect) {
                    // 將 DB snake_case 欄位名 + camelCase 別名一起放入 map
                    Map<String, Object> camelCaseRow = new LinkedHashMap<>();
                    // Iterating the table's declared columns, not the read-back keys, gives every
                    // declared column an entry, null when the read-back lacks it.
                    for (ColumnDefinition col : tableDef.getColumns()) {
                        String colName = col.getName();
                        // For example, user_id gives userId, so a context key may name either
                        // form.
                        String camelName = NamingConverter.snakeToCamel(colName);
                        // 從 DB 回查結果找出欄位值
                        Object value = findValueInDbRow(insertedRow, colName);
                        camelCaseRow.put(camelName, value);
                        // 同時保留 snake_case 原名
                        if (!camelName.equals(colName)) {
                            camelCaseRow.put(colName, value);
                        }
                    }
                    // The cells are rebuilt in full header order, context-key cells included, so
                    // the indices in contextKeyMap line up with this list.
                    List<String> dataRow = new ArrayList<>();
                    for (String header : headers) {
                        dataRow.add(row.get(header));
                    }
                    resolver.extractAndStoreVariables(dataRow, contextKeyMap, camelCaseRow);
                    LOG.log(System.Logger.Level.INFO,
                            "[EntitySetup] 已擷取 {0} 個變數。entity: {1}",
                            contextKeyMap.size(), entityName);
                }

                LOG.log(System.Logger.Level.INFO,
                        "[EntitySetup] 已插入 {0} 記錄到 {1}",
                        entityName, tableDef.getTableName());
            }
        }
    }

    /**
     * 執行單筆 INSERT，回傳 DB 回查的 row（若有 context key）。
     * 若回查不到記錄，回傳空 map。
     */
    private Map<String, Object> insertRow(Connection conn,
                                           Map<String, String> row,
                                           List<String> dataHeaders,
                                           TableDefinition tableDef,
                                           String dbType,
                                           boolean needsSelect) throws SQLException {
        // Column metadata is keyed by lowercase name so that headers and schema names match
        // regardless of case.
        String quotedTableName = tableDef.getQuotedQualifiedTableName();
        Map<String, String> columnTypes = new java.util.HashMap<>();
        Set<String> autoIncrementColumns = new java.util.HashSet<>();
        for (ColumnDefinition col : tableDef.getColumns()) {
            columnTypes.put(col.getName().toLowerCase(), col.getType());
            if (col.isAutoIncrement()) {
                autoIncrementColumns.add(col.getName().toLowerCase());
            }
        }

        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<String> valueColumnTypes = new ArrayList<>();

        for (String header : dataHeaders) {
            // Headers absent from the row map give null and are skipped like empty cells.
            String value = row.get(header);
            // 跳過 empty 值以保留 DB 預設值
            if (value == null || value.isEmpty()) continue;
            // camelCase header → snake_case column name
            String actualColName = resolveColumnName(tableDef, header);
            String quotedCol = IdentifierUtils.quoteIdentifier(actualColName, dbType);
            // MSSQL: 排除 IDENTITY 欄位，INSERT 語句不包含 auto-increment 欄位
            if ("mssql".equalsIgnoreCase(dbType) && autoIncrementColumns.contains(actualColName.toLowerCase())) {
                LOG.log(System.Logger.Level.DEBUG, "[EntitySetup] 跳過 IDENTITY 欄位: {0}", actualColName);
                continue;
            }
            // 解析變數
            Object resolved = resolver.resolveVariable(value);
            columns.add(quotedCol);
            // A null resolution means the cell held no variable, so the literal cell text is
            // inserted.
            Object resolvedValue = resolved != null ? resolved : value;
            // A header with no declared column gives a null type, and the value is passed to the
            // converter with that null type.
            String colType = columnTypes.get(actualColName.toLowerCase());
            values.add(TypeConverter.convertToColumnType(resolvedValue, colType));
            // The three lists stay index-aligned: column i, value i and type i always describe the
            // same placeholder.
            valueColumnTypes.add(colType);
        }

        // Thrown when every cell of the row is empty or skipped, since INSERT needs at least one
        // column.
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("[EntitySetup] 沒有可插入的欄位。請確認 DataTable 有非空資料欄位。");
        }

        // 參數化 INSERT；JSON 欄位的參數以 CAST 包住
        StringJoiner colJoiner = new StringJoiner(", ");
        StringJoiner valJoiner = new StringJoiner(", ");
        for (int i = 0; i < columns.size(); i++) {
            colJoiner.add(columns.get(i));
            String colType = valueColumnTypes.get(i);
            // JSON/JSONB 欄位：顯式 CAST 讓 PostgreSQL 將 text 參數轉為 JSONB
            if (colType != null && colType.toUpperCase().contains("JSON")) {
                valJoiner.add("CAST(? AS " + colType + ")");
            } else {
                valJoiner.add("?");
            }
        }

        // The statement reads, for example, INSERT INTO t (a, b) VALUES (?, CAST(? AS jsonb)).
        String sql = "INSERT INTO " + quotedTableName
                + " (" + colJoiner + ") VALUES (" + valJoiner + ")";

        LOG.log(System.Logger.Level.DEBUG, "[EntitySetup] SQL: {0}, values: {1}", sql, values);

        // Generated keys are requested only when a read-back will follow.
        try (PreparedStatement ps = conn.prepareStatement(sql,
                needsSelect ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS)) {
            // 轉為 JDBC 可接受的值
            for (int i = 0; i < values.size(); i++) {
                // JDBC parameters are 1-based, so value i binds to placeholder i + 1.
                ps.setObject(i + 1, TypeConverter.toJdbcValue(values.get(i)));
            }
            ps.executeUpdate();

            if (!needsSelect) {
                // Without context keys the result is never read, so an empty map is returned.
                return Collections.emptyMap();
            }

            // 取得 auto-increment 回傳的 key
            Object generatedKey = null;
            // Only the first column of the first generated-key row is taken.
            try (var keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    generatedKey = keys.getObject(1);
                }
            }

            // SELECT 回查剛插入的 row
            return selectInsertedRow(conn, tableDef,
                    generatedKey, columns, values, dbType);
        }
    }

    /**
     * 用 generated key 或 insertedColumns/Values 構建 WHERE 條件回查剛插入的 row。
     */
    private Map<String, Object> selectInsertedRow(Connection conn,
                                                    TableDefinition tableDef,
                                                    Object generatedKey,
                                                    List<String> insertedColumns,
                                                    List<Object> insertedValues,
                                                    String dbType) throws SQLException {
        // Two lookups are tried in order; an empty map is returned only if both find nothing.
        String quotedTableName = tableDef.getQuotedQualifiedTableName();

        // 優先用 generated key + PK 條件精確匹配（僅單一 PK 欄位，因只綁定一個值）
        if (generatedKey != null && tableDef.getPkColumns().size() == 1) {
            // The table's select SQL is assumed to take exactly one parameter, the single
            // primary-key value.
            try (PreparedStatement ps = conn.prepareStatement(tableDef.getSelectSql())) {
                ps.setObject(1, generatedKey);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return resultSetToMap(rs);
                    }
                }
            }
        }

        // 用 insertedColumns/Values 構建 WHERE 條件
        StringBuilder sql = new StringBuilder("SELECT * FROM ")
                .append(quotedTableName).append(" WHERE ");
        // The column names here are already quoted, so the WHERE clause uses the same identifiers
        // as the INSERT.
        StringJoiner joiner = new StringJoiner(" AND ");
        for (String col : insertedColumns) {
            joiner.add(col + " = ?");
        }
        sql.append(joiner);

        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            // The same converted values as the INSERT are rebound, so each comparison uses the
            // value that was written.
            for (int i = 0; i < insertedValues.size(); i++) {
                ps.setObject(i + 1, TypeConverter.toJdbcValue(insertedValues.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first result is taken; if earlier rows hold the same values, whichever
                // the database returns first is used.
                if (rs.next()) {
                    return resultSetToMap(rs);
                }
            }
        }

        LOG.log(System.Logger.Level.WARNING,
                "[EntitySetup] 無法回查已插入的記錄。table: {0}", quotedTableName);
        return Collections.emptyMap();
    }

    /**
     * Keys are lowercase column labels, which is why findValueInDbRow tries lowercase forms.
     */
    private Map<String, Object> resultSetToMap(ResultSet rs) throws SQLException {
        var meta = rs.getMetaData();
        int count = meta.getColumnCount();
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 1; i <= count; i++) {
            // Metadata columns are 1-based, and label rather than name honours any alias in the
            // select SQL.
            map.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
        }
        return map;
    }

    /**
     * 解析 DataTable header 為實際欄位名稱。
     * 先嘗試直接匹配，再嘗試 camelCase → snake_case 轉換。
     */
    private String resolveColumnName(TableDefinition tableDef, String header) {
        // For example, orderId gives order_id; exact matches are tried before case-insensitive
        // ones for each column, in declared order.
        String snake = NamingConverter.camelToSnake(header);
        for (ColumnDefinition col : tableDef.getColumns()) {
            String name = col.getName();
            if (name.equals(header) || name.equals(snake)
                    || name.equalsIgnoreCase(header) || name.equalsIgnoreCase(snake)) {
                return name;
            }
        }
        // An unknown header still yields a name, and the database then rejects the INSERT if no
        // such column exists.
        return snake;
    }

    /**
     * Lookups go from exact to lowercase to lowercase snake_case; for example, CreatedAt tries
     * CreatedAt, then createdat, then created_at.
     */
    private Object findValueInDbRow(Map<String, Object> dbRow, String colName) {
        // Direct match (case-sensitive first)
        if (dbRow.containsKey(colName)) return dbRow.get(colName);
        // Case-insensitive match against the RS metadata keys (already lowercase)
        String lower = colName.toLowerCase();
        if (dbRow.containsKey(lower)) return dbRow.get(lower);
        // camelCase → snake_case conversion
        String snakeLower = NamingConverter.camelToSnake(colName).toLowerCase();
        if (dbRow.containsKey(snakeLower)) return dbRow.get(snakeLower);
        // Null is returned both for a missing key and for an empty read-back.
        return null;
    }

    static List<Map<String, String>> dataTableToMaps(DataTable dataTable) {
        var raw = dataTable.cells();
        // A table with only a header row, or none, yields no rows, so setup then inserts nothing.
        if (raw.size() < 2) return List.of();
        List<String> headers = raw.get(0);
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 1; i < raw.size(); i++) {
            List<String> row = raw.get(i);
            Map<String, String> map = new LinkedHashMap<>();
            for (int j = 0; j < headers.size(); j++) {
                // A duplicated header keeps only the value of its last occurrence in the map.
                map.put(headers.get(j), j < row.size() ? row.get(j) : "");
            }
            result.add(map);
        }
        return result;
    }

    // ── JSON Dot/Bracket Header Rewriting ─────────────────────────────

    private static final Pattern JSON_PATH_PATTERN =
            Pattern.compile("^([^.\\[]+)([.\\[].*)$");

    /**
     * 偵測 SETUP DataTable header 中 dot/bracket raw JSON path，
     * 將同根的多個 header 合併為單一 JSON 欄位，重組為 JSON string。
     * 支援多層路徑（如 {@code metadata.geo.city} → 欄位 {@code metadata} = {@code {"geo":{"city":"TW"}}}）。
     * 無 dot/bracket header 時回傳原 DataTable（no-op）。
     */
    static DataTable rewriteJsonPathHeaders(DataTable dataTable,
                                             ISAFeatureArgumentResolver resolver) {
        List<String> headers = dataTable.row(0);

        // This quick scan makes the common case, with no JSON paths, return the original DataTable
        // unchanged.
        boolean hasJsonPath = false;
        for (String h : headers) {
            if (!h.startsWith(">") && !h.startsWith("<")) {
                if (h.contains(".") || h.contains("[")) { hasJsonPath = true; break; }
            }
        }
        if (!hasJsonPath) return dataTable;

        // rootKey → list of {headerIndex}
        Map<String, List<int[]>> rootGroups = new LinkedHashMap<>();
        Map<String, List<String>> rootSubPaths = new LinkedHashMap<>();
        List<Integer> plainIndices = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            String h = headers.get(i);
            // Context-key headers are never grouped, even if they contain a dot, and stay plain
            // columns.
            if (h.startsWith(">") || h.startsWith("<")) {
                plainIndices.add(i);
                continue;
            }
            Matcher m = JSON_PATH_PATTERN.matcher(h);
            // A header that starts with a dot or bracket has an empty root, fails the pattern and
            // stays plain.
            if (m.matches()) {
                String rootKey = m.group(1);
                String subPath = m.group(2); // e.g. ".a.b" or "[0]" or ".color"
                // Each entry is a one-element array holding the header's original index; it stays
                // aligned with the sub-path list for the same root.
                rootGroups.computeIfAbsent(rootKey, k -> new ArrayList<>()).add(new int[]{i});
                rootSubPaths.computeIfAbsent(rootKey, k -> new ArrayList<>()).add(subPath);
            } else {
                plainIndices.add(i);
            }
        }

        // Build new header row: plain columns first, then JSON root keys
        List<String> newHeaders = new ArrayList<>();
        // Column order changes: plain and context-key headers keep their relative order and come
        // first, then one column per JSON root in first-seen order.
        for (int idx : plainIndices) newHeaders.add(headers.get(idx));
        List<String> rootKeys = new ArrayList<>(rootGroups.keySet());
        newHeaders.addAll(rootKeys);

        // Rebuild data rows
        List<List<String>> raw = new ArrayList<>();
        raw.add(newHeaders); // header
        List<Map<String, String>> rows = dataTableToMaps(dataTable);
        for (Map<String, String> row : rows) {
            List<String> newRow = new ArrayList<>();
            // Plain cells are looked up by header text, so the padding from dataTableToMaps also
            // covers short rows here.
            for (int idx : plainIndices) newRow.add(row.getOrDefault(headers.get(idx), ""));
            for (String rootKey : rootKeys) {
                List<int[]> indices = rootGroups.get(rootKey);
                List<String> subPaths = rootSubPaths.get(rootKey);
                // Every root becomes a single cell of serialized JSON text, which insertRow later
                // inserts like any other value.
                Object json = reconstructJson(headers, row, indices, subPaths, resolver);
                newRow.add(serializeJson(json));
            }
            raw.add(newRow);
        }

        return DataTable.create(raw);
    }

    /**
     * 從 dot/bracket header 路徑重組 JSON。
     * 支援多層：`a.b.c` → `{"a":{"b":{"c":val}}}`, `x[0].y` → `{"x":[{"y":val}]}`。
     */
    private static Object reconstructJson(List<String> headers,
                                           Map<String, String> row,
                                           List<int[]> indices,
                                           List<String> subPaths,
                                           ISAFeatureArgumentResolver resolver) {
        // The root stays null until a header with a non-empty path is seen, and its container type
        // is set by that path's first token.
        Object root = null;

        for (int i = 0; i < indices.size(); i++) {
            String fullHeader = headers.get(indices.get(i)[0]);
            // Cell lookup is by full header text, for example metadata.geo.city.
            String rawValue = row.getOrDefault(fullHeader, "");
            Object resolved = resolver.resolveVariable(rawValue);
            String value;
            // Temporal values are written as ISO local text (a date alone, a time alone, or a
            // date-time) so that the JSON holds a string form and not the object's own toString output.
            if (resolved instanceof java.time.LocalDate d) {
                // For example, a resolved LocalDate for the first of March in 2024 is written as
                // 2024-03-01, and serializeJson then quotes it.
                value = java.time.format.DateTimeFormatter.ISO_LOCAL_DATE.format(d);
            } else if (resolved instanceof java.time.LocalTime lt) {
                value = java.time.format.DateTimeFormatter.ISO_LOCAL_TIME.format(lt);
            } else if (resolved instanceof java.time.temporal.Temporal t) {
                value = java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(t);
            } else {
                // Unresolved cells keep their raw text, so literals such as 100 or true stay as
                // typed.
                value = resolved != null ? resolved.toString() : rawValue;
            }
            String subPath = subPaths.get(i);

            // Parse sub-path into keys/indices
            List<String> tokens = tokenizeSubPath(subPath);

            // A sub-path with no usable tokens, such as an unclosed bracket, adds nothing for that
            // header.
            if (tokens.isEmpty()) continue;

            if (root == null) {
                // Initialize root based on first token
                root = tokens.get(0).startsWith("[") ? new ArrayList<>() : new LinkedHashMap<>();
            }

            Object current = root;
            for (int t = 0; t < tokens.size(); t++) {
                String token = tokens.get(t);
                boolean isLast = (t == tokens.size() - 1);

                if (token.startsWith("[") && token.endsWith("]")) {
                    // The bracket content must be a non-negative integer; anything else fails in
                    // parseInt, and a negative index fails in the list access.
                    int idx = Integer.parseInt(token.substring(1, token.length() - 1));
                    List<Object> list = (List<Object>) current;
                    while (list.size() <= idx) list.add(null);
                    if (isLast) {
                        list.set(idx, value);
                    } else {
                        if (list.get(idx) == null) {
                            // Look ahead to determine next container type
                            String nextToken = tokens.get(t + 1);
                            list.set(idx, nextToken.startsWith("[") ? new ArrayList<>() : new LinkedHashMap<>());
                        }
                        current = list.get(idx);
                    }
                } else {
                    Map<String, Object> map = (Map<String, Object>) current;
                    if (isLast) {
                        map.put(token, value);
                    } else {
                        // An existing container is reused, so a.b and a.c share one nested object:
                        // {"b":..,"c":..}.
                        if (!map.containsKey(token) || map.get(token) == null) {
                            String nextToken = tokens.get(t + 1);
                            map.put(token, nextToken.startsWith("[") ? new ArrayList<>() : new LinkedHashMap<>());
                        }
                        current = map.get(token);
                    }
                }
            }
        }

        // When no header contributed, the column still gets an empty object, serialized as {}.
        return root != null ? root : new LinkedHashMap<>();
    }

    /**
     * 將 sub-path 字串 tokenize 成 key 或 [index] tokens。
     * `.a.b` → `[a, b]`, `[0]` → `[[0]]`, `.arr[0].y` → `[arr, [0], y]`。
     */
    private static List<String> tokenizeSubPath(String subPath) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int len = subPath.length();
        while (i < len) {
            char c = subPath.charAt(i);
            // Dots only separate tokens, so repeated dots produce no empty keys.
            if (c == '.') { i++; continue; }
            if (c == '[') {
                int close = subPath.indexOf(']', i);
                // An unclosed bracket ends tokenizing, and the tokens found so far are kept.
                if (close < 0) break;
                tokens.add(subPath.substring(i, close + 1)); // "[0]" etc
                i = close + 1;
            } else {
                int end = i;
                while (end < len && subPath.charAt(end) != '.' && subPath.charAt(end) != '[') end++;
                tokens.add(subPath.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    /** 將 JSON 結構（Map/List/String）序列化為輕量 JSON string。 */
    @SuppressWarnings("unchecked")
    private static String serializeJson(Object obj) {
        if (obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) obj;
            StringJoiner sj = new StringJoiner(",", "{", "}");
            for (var e : map.entrySet()) {
                // Keys are written between quotes exactly as taken from the header path, while
                // values recurse.
                sj.add("\"" + e.getKey() + "\":" + serializeJson(e.getValue()));
            }
            return sj.toString();
        }
        if (obj instanceof List) {
            List<Object> list = (List<Object>) obj;
            StringJoiner sj = new StringJoiner(",", "[", "]");
            for (Object item : list) {
                sj.add(serializeJson(item));
            }
            return sj.toString();
        }
        if (obj instanceof String s) {
            // An empty cell becomes JSON null, not an empty string.
            if (s.isEmpty()) return "null";
            // Numbers and booleans as-is
            if ("true".equals(s) || "false".equals(s)) return s;
            // Strings in JSON number form are written as bare numbers. For example, "100" gives 100
            // and "1.5" gives 1.5; NaN, 1.5f or 007 are quoted.
            if (s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) return s;
            // Everything else, already resolved, is a JSON string with its quotes and backslashes
            // escaped
            return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + "\"";
        }
        if (obj == null) return "null";
        // Other objects fall back to String.valueOf; the builder above only places strings, maps,
        // lists and nulls.
        return String.valueOf(obj);
    }
}
