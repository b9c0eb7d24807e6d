/*
 * Asserts that rows described in a Cucumber DataTable exist in a database table and match column
 * by column. assertExists finds the entity's table definition and opens one connection for all
 * rows. For each row, findActual locates exactly one record: it uses the full primary key when
 * possible, otherwise a probe query over plain non-key values, narrowed by &-prefixed constraints.
 * assertRowMatches then compares every cell through the resolver and valuesEqual. When the table
 * has headers starting with >, values from the matched record are handed to the resolver to be
 * stored.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.helper.NamingConverter;
import ai.dralavik.core.helper.TypeConverter;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.core.spec.data.model.TableDefinition;

import io.cucumber.datatable.DataTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class EntityValidate {

    private final ISAFeatureArgumentResolver resolver;
    private final List<DatabaseSchema> schemas;
    /**
     * Maps the matched schema's data source name to a Connection. assertExists closes that
     * connection when it finishes, so each call must yield one the caller does not go on using.
     */
    private final Function<String, Connection> connectionProvider;

    public EntityValidate(ISAFeatureArgumentResolver resolver,
                          List<DatabaseSchema> schemas,
                          Function<String, Connection> connectionProvider) {
        this.resolver = resolver;
        this.schemas = schemas;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Each data row is checked on its own against the same connection, and the first lookup
     * failure or mismatch throws and stops the remaining rows. It throws IllegalArgumentException
     * when the entity has no mapping or the table has only a header row.
     */
    public void assertExists(String entityName, DataTable dataTable) throws Exception {
        var pair = DatabaseSchema.findSchemaAndTable(schemas, entityName);
        if (pair == null) {
            throw new IllegalArgumentException(
                    "[EntityValidate] 找不到 entity '" + entityName + "' 的定義。請確認 entity_to_table_mapping 設定。");
        }
        TableDefinition tableDef = pair.table();
        // dataRow below is rebuilt in this same order, so it stays aligned with the Integer keys
        // that parseContextKeys derives from this list.
        List<String> headers = new ArrayList<>(dataTable.row(0));
        List<Map<String, String>> rows = dataTableToMaps(dataTable);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException(
                    "[EntityValidate] DataTable 必須至少有一列資料。entity=" + entityName);
        }

        // try-with-resources closes the connection even when an assertion fails partway through
        // the rows.
        try (Connection conn = connectionProvider.apply(pair.schema().getDataSourceName())) {
            for (Map<String, String> row : rows) {
                Map<String, Object> actual = findActual(row, entityName, tableDef, conn);
                // Comparison runs before extraction, so values are stored only for rows that fully
                // matched.
                assertRowMatches(row, actual, entityName);

                // Variable Extraction: 解析 > 前綴欄位，將 actual 值寫入 Scenario Memory
                Map<Integer, String> contextKeyMap = resolver.parseContextKeys(headers);
                if (!contextKeyMap.isEmpty()) {
                    // 建立 List<String> dataRow 和 camelCase actual
                    List<String> dataRow = new ArrayList<>();
                    // With duplicate header names the row map keeps only the rightmost column's
                    // value, so both positions get that value here.
                    for (String header : headers) {
                        dataRow.add(row.get(header));
                    }
                    // 轉 camelCase: 依欄位定義轉換
                    Map<String, Object> camelCaseActual = new LinkedHashMap<>();
                    // Keys come from the table definition's columns, not from the DataTable. Each
                    // value is stored under its camelCase name and, if that differs, also under
                    // the raw column name. Values are read through getActualValue, so DB labels in
                    // a different case still match.
                    for (var col : tableDef.getColumns()) {
                        String colName = col.getName();
                        String camelName = NamingConverter.snakeToCamel(colName);
                        Object value = getActualValue(actual, colName);
                        camelCaseActual.put(camelName, value);
                        // 也保留原始欄位名稱
                        if (!camelName.equals(colName)) {
                            camelCaseActual.put(colName, value);
                        }
                    }
                    resolver.extractAndStoreVariables(dataRow, contextKeyMap, camelCaseActual);
                }
            }
        }
    }

    // ==================== 查詢 ====================

    private Map<String, Object> findActual(Map<String, String> row, String entityName,
                                            TableDefinition tableDef, Connection conn) throws Exception {
        // Finds the single record for one row. When every key column has a usable value it does a
        // primary-key lookup, and a missing record raises AssertionError. If any key cell is empty
        // or starts with &, the probe query runs instead.
        Map<String, Object> pkValues = new LinkedHashMap<>();
        Set<String> pkColumns = tableDef.getPkColumns();
        // A table without key columns starts false and always takes the probe path.
        boolean hasAllPks = !pkColumns.isEmpty();

        for (String pkCol : pkColumns) {
            String pkRaw = NamingConverter.getRowValue(row, pkCol);
            // 若 PK 值為空或以 & 開頭（約束條件），則無法以主鍵精確查詢
            if (pkRaw == null || pkRaw.trim().isEmpty() || pkRaw.trim().startsWith("&")) {
                hasAllPks = false;
                break;
            } else {
                Object resolvedPk = resolver.resolveVariable(pkRaw);
                // When resolveVariable returns null, the raw cell text is converted to the column
                // type instead.
                Object typed = TypeConverter.convertToColumnType(
                        resolvedPk != null ? resolvedPk : pkRaw, tableDef.findColumnType(pkCol));
                pkValues.put(pkCol, typed);
            }
        }

        // Reached as true only if the loop met no empty or &-prefixed key value, so pkValues then
        // holds every key column.
        if (hasAllPks) {
            Map<String, Object> result = queryByPk(tableDef, pkValues, conn);
            if (result == null) throw new AssertionError(entityName + " with " + pkValues + " should exist");
            return result;
        }

        // Probe Query: 排除約束關鍵字欄位（& 開頭），僅使用純值欄位查詢候選集
        Set<String> probeFields = tableDef.getNonPkColumnNames();
        Map<String, Object> probeConditions = new LinkedHashMap<>();
        for (String fieldName : probeFields) {
            String expected = NamingConverter.getRowValue(row, fieldName);
            if (expected == null) continue;
            String trim = expected.trim();
            // 跳過空值與 & 開頭（約束條件）
            if (trim.isEmpty() || trim.startsWith("&")) continue;
            Object rv = resolver.resolveVariable(expected);
            if (rv != null) {
                Object typed = TypeConverter.convertToColumnType(rv, tableDef.findColumnType(fieldName));
                probeConditions.put(fieldName, typed);
            }
        }

        // 沒有任何查詢條件時，僅在有 > 萃取欄位的情況下允許不帶條件查詢
        if (probeConditions.isEmpty()) {
            // Rows with extraction columns (header starting with >) may probe with an empty
            // condition map, but the result must still narrow to exactly one record.
            boolean hasExtractionColumns = row.keySet().stream().anyMatch(k -> k.startsWith(">"));
            if (!hasExtractionColumns) {
                throw new AssertionError("缺少查詢條件：請提供至少一個非約束欄位或主鍵");
            }
        }

        // The probe column names are written into the table definition immediately before
        // queryByProbe reads its probe SQL and index map from that same object.
        tableDef.setQueryColumns(new ArrayList<>(probeConditions.keySet()));
        List<Map<String, Object>> results = queryByProbe(tableDef, probeConditions, conn);

        // & 約束驗證：filter out rows that don't match & constraints
        if (results.size() > 1) {
            List<Map<String, Object>> filteredByConstraints = filterByConstraints(row, results, entityName);
            if (!filteredByConstraints.isEmpty()) {
                results = filteredByConstraints;
            }
        }

        if (results.isEmpty()) {
            throw new AssertionError("找不到符合條件的" + entityName + "，請確認資料是否存在或提供主鍵精準查詢");
        }
        if (results.size() > 1) {
            throw new AssertionError("找到多筆" + entityName + "，請提供更多欄位或主鍵以唯一識別");
        }
        return results.get(0);
    }

    /**
     * Binds each key value at the parameter index the table definition assigns to that column,
     * skipping keys with no index. Returns the first row, or null when the query returns nothing.
     */
    private Map<String, Object> queryByPk(TableDefinition tableDef, Map<String, Object> pkValues, Connection conn) throws SQLException {
        String sql = tableDef.getSelectSql();
        Map<String, Integer> columnIndex = tableDef.getSelectWhereColumnIndex();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (var entry : pkValues.entrySet()) {
                Integer idx = columnIndex.get(entry.getKey());
                if (idx != null) ps.setObject(idx, TypeConverter.toJdbcValue(entry.getValue()));
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, Object>> results = resultSetToList(rs);
                return results.isEmpty() ? null : results.get(0);
            }
        }
    }

    /**
     * Every column in the definition's index map is bound at two parameter positions with the same
     * value. A column absent from conditions is looked up as null, and that null goes through
     * toJdbcValue. The full list is returned so the caller can tell zero, one or several matches
     * apart.
     */
    private List<Map<String, Object>> queryByProbe(TableDefinition tableDef, Map<String, Object> conditions, Connection conn) throws SQLException {
        String sql = tableDef.getSelectByValuesSql();
        var columnIndex = tableDef.getSelectByValuesIndex();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (var entry : columnIndex.entrySet()) {
                var colName = entry.getKey();
                var indices = entry.getValue();
                Object value = conditions.get(colName);
                Object jdbcValue = TypeConverter.toJdbcValue(value);
                ps.setObject(indices.get(0), jdbcValue);
                ps.setObject(indices.get(1), jdbcValue);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return resultSetToList(rs);
            }
        }
    }

    /**
     * Keys are column labels, so an SQL alias replaces the column name and the case is whatever
     * the driver reports, which getActualValue allows for. A repeated label keeps the last
     * column's value.
     */
    private List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        List<Map<String, Object>> list = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                String colName = meta.getColumnLabel(i);
                Object value = rs.getObject(i);
                // 保留 DB 原始 key（可能是 fn_merchant 這種 snake_case）
                row.put(colName, value);
            }
            list.add(row);
        }
        return list;
    }

    // ==================== 斷言 ====================

    private void assertRowMatches(Map<String, String> row, Map<String, Object> actual, String entityName) {
        // Every non-blank header is checked, including & constraint cells, so a record found by
        // primary key is still tested against its constraints.
        for (var entry : row.entrySet()) {
            String fieldName = entry.getKey();
            // 跳過 fieldName 為 null/空、Variable Extraction 欄位（> 前綴）或 < 前綴欄位
            if (fieldName == null || fieldName.isBlank() || fieldName.startsWith(">") || fieldName.startsWith("<")) continue;
            String expected = entry.getValue();
            if (expected == null) continue;
            Object actualValue = getActualValue(actual, fieldName);
            // The resolver sees both the expected text and the actual value and may fail on its
            // own. A null result skips the equality test; otherwise valuesEqual decides.
            Object resolved = resolver.resolveAndValidate(expected, actualValue, fieldName, entityName);
            if (resolved != null && !valuesEqual(resolved, actualValue)) {
                throw new AssertionError(String.format(
                        "[%s.%s] expect: [%s], actual: [%s]",
                        entityName, fieldName, resolved, actualValue));
            }
        }
    }

    /**
     * Compares both sides after normalization, in a fixed order of type rules. Date-time pairs are
     * truncated to seconds, so 12:00:05.9 and 12:00:05.1 are equal.
     */
    private boolean valuesEqual(Object expected, Object actual) {
        if (expected == null) return actual == null;
        if (actual == null) return false;
        Object e = TypeConverter.normalizeJdbcValue(expected);
        Object a = TypeConverter.normalizeJdbcValue(actual);

        // BigDecimal 精度不敏感
        if (e instanceof BigDecimal eb && a instanceof BigDecimal ab) {
            // Scale is ignored: 1.0 and 1.00 compare equal, where equals would say they differ.
            return eb.compareTo(ab) == 0;
        }
        // LocalDateTime 截斷至秒
        if (e instanceof LocalDateTime ed && a instanceof LocalDateTime ad) {
            return ed.truncatedTo(ChronoUnit.SECONDS).equals(ad.truncatedTo(ChronoUnit.SECONDS));
        }
        // Instant 截斷至秒
        if (e instanceof java.time.Instant ei && a instanceof java.time.Instant ai) {
            return ei.truncatedTo(ChronoUnit.SECONDS).equals(ai.truncatedTo(ChronoUnit.SECONDS));
        }
        // OffsetDateTime 截斷至秒
        if (e instanceof java.time.OffsetDateTime eo && a instanceof java.time.OffsetDateTime ao) {
            return eo.truncatedTo(ChronoUnit.SECONDS).equals(ao.truncatedTo(ChronoUnit.SECONDS));
        }
        // ZonedDateTime 與 LocalDateTime 比較，截斷至秒
        if (e instanceof ZonedDateTime zdt && a instanceof LocalDateTime ldt) {
            // Only the zoned value's local date and time are used, so its zone plays no part.
            return zdt.toLocalDateTime().truncatedTo(ChronoUnit.SECONDS).equals(ldt.truncatedTo(ChronoUnit.SECONDS));
        }
        if (e instanceof LocalDateTime ldt && a instanceof ZonedDateTime zdt) {
            return ldt.truncatedTo(ChronoUnit.SECONDS).equals(zdt.toLocalDateTime().truncatedTo(ChronoUnit.SECONDS));
        }
        // LocalTime 比較
        if (e instanceof LocalTime elt && a instanceof LocalTime alt) {
            return elt.equals(alt);
        }
        // OffsetDateTime 與 ZonedDateTime 比較，截斷至秒
        if (e instanceof java.time.OffsetDateTime eo && a instanceof ZonedDateTime zdt) {
            // OffsetDateTime.equals needs the same local time and the same offset, so one instant
            // seen in two offsets counts as unequal.
            return eo.truncatedTo(ChronoUnit.SECONDS).equals(zdt.toOffsetDateTime().truncatedTo(ChronoUnit.SECONDS));
        }
        if (e instanceof ZonedDateTime zdt && a instanceof java.time.OffsetDateTime ao) {
            return zdt.toOffsetDateTime().truncatedTo(ChronoUnit.SECONDS).equals(ao.truncatedTo(ChronoUnit.SECONDS));
        }
        // Boolean 比較："0"/"1" 視為 false/true，其餘以字串比較
        if (a instanceof Boolean ab) {
            String eStr = String.valueOf(e);
            if ("0".equals(eStr) || "1".equals(eStr)) {
                return ab == "1".equals(eStr);
            }
            return String.valueOf(ab).equals(eStr);
        }
        // Number 跨型別比較 (Integer vs Long vs BigDecimal)
        if (!e.getClass().equals(a.getClass())) {
            // Numbers of different classes meet here: Integer 5 and Long 5 both become 5 and
            // match, and a numeric string such as "5.0" also matches Integer 5 by value.
            BigDecimal eBd = toBigDecimal(e);
            BigDecimal aBd = toBigDecimal(a);
            if (eBd != null && aBd != null) {
                return eBd.compareTo(aBd) == 0;
            }
            // 僅年份的字串（如 "2024"）對應該年 1 月 1 日的 LocalDate
            if (e instanceof String es && a instanceof LocalDate ld) {
                try {
                    // A year string matches only the first of January of that year. Any other day
                    // falls through to the later checks and ends in the string comparison.
                    int expectedYear = Integer.parseInt(es);
                    if (ld.getMonthValue() == 1 && ld.getDayOfMonth() == 1 && ld.getYear() == expectedYear) return true;
                } catch (NumberFormatException ignored) {}
            }
            // String 與 LocalTime 比較
            if (e instanceof String es && a instanceof LocalTime la) {
                try {
                    return LocalTime.parse(es).equals(la);
                } catch (Exception ignored) {}
            }
            if (e instanceof LocalTime le && a instanceof String as) {
                try {
                    return le.equals(LocalTime.parse(as));
                } catch (Exception ignored) {}
            }
            // ISO 格式字串與 LocalDateTime 比較，截斷至秒
            if (e instanceof String && a instanceof LocalDateTime) {
                try {
                    // LocalDateTime.parse takes only ISO text with a T separator. Other text falls
                    // through to the final string comparison.
                    LocalDateTime parsedExpected = LocalDateTime.parse((String) e);
                    return parsedExpected.truncatedTo(ChronoUnit.SECONDS).equals(((LocalDateTime) a).truncatedTo(ChronoUnit.SECONDS));
                } catch (Exception ignored) {}
            }
            if (e instanceof LocalDateTime && a instanceof String) {
                try {
                    LocalDateTime parsedActual = LocalDateTime.parse((String) a);
                    return ((LocalDateTime) e).truncatedTo(ChronoUnit.SECONDS).equals(parsedActual.truncatedTo(ChronoUnit.SECONDS));
                } catch (Exception ignored) {}
            }
            // 其餘情況以 String 比較
            return String.valueOf(e).equals(String.valueOf(a));
        }
        // Same class and none of the rules above apply, so plain equals decides; two Strings, for
        // example, must match exactly, including case and spaces.
        return e.equals(a);
    }

    /**
     * 從 row 萃取所有 & 開頭的約束欄位，並據以過濾查詢結果。
     */
    private List<Map<String, Object>> filterByConstraints(Map<String, String> row, List<Map<String, Object>> results, String entityName) {
        // A record survives only if resolveAndValidate raises no AssertionError for any &-prefixed
        // cell; other exceptions reach the caller. The trimmed cell text is what gets validated.
        List<Map<String, Object>> filtered = new ArrayList<>();
        for (var it : results) {
            boolean ok = true;
            for (var entry : row.entrySet()) {
                String fieldName = entry.getKey();
                String expected = entry.getValue();
                if (expected == null) continue;
                String trim = expected.trim();
                // Filter based on constraint value starting with &
                if (trim.startsWith("&")) {
                    Object actualValue = getActualValue(it, fieldName);
                    try {
                        resolver.resolveAndValidate(trim, actualValue, fieldName, entityName);
                    } catch (AssertionError e) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                filtered.add(it);
            }
        }
        return filtered;
    }

    /**
     * Numbers convert through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
     * expansion. Non-numeric strings and other types give null, which sends valuesEqual on to its
     * other rules.
     */
    private BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal bd) return bd;
        if (value instanceof Number n) return new BigDecimal(n.toString());
        if (value instanceof String s) {
            try { return new BigDecimal(s); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    private Object getActualValue(Map<String, Object> actual, String fieldName) {
        // 嘗試多種欄位名稱策略匹配實際值：
        // 1. 原始名稱（camelCase 如 "type"）
        // 2. snake_case（如 "fn_merchant"）
        // 3. lowercase（如 "role_enum"）
        // 4. UPPERCASE snake_case（如 "FN_MERCHANT"）
        // 5. 原始名稱大寫
        // 6. JSONB 子鍵（例如 ["slot1.age"].value 或 params.ext_data[0]）

        // Direct camelCase match
        if (actual.containsKey(fieldName)) return actual.get(fieldName);
        // snake_case 對應
        String snakeCase = NamingConverter.camelToSnake(fieldName);
        if (actual.containsKey(snakeCase)) return actual.get(snakeCase);
        // lowercase 比對
        String lower = fieldName.toLowerCase();
        if (actual.containsKey(lower)) return actual.get(lower);
        // UPPERCASE 比對（snake_case → UPPER_CASE）
        String upper = snakeCase.toUpperCase();
        if (actual.containsKey(upper)) return actual.get(upper);
        // UPPERCASE 直接比對（原始名稱大寫）
        String fieldUpper = fieldName.toUpperCase();
        if (actual.containsKey(fieldUpper)) return actual.get(fieldUpper);

        // JSONB path 解析：支援兩種格式
        // 格式 1: ["key.path"].subfield  (例如 ["slot1.age"].value)
        // 格式 2: field.subfield         (例如 params.value)
        // 格式 2b: field[index].subfield (例如 params.ext_data[0].id)

        // 格式 1: ["..."] 跳脫 key，key 中第一個點之前為欄位名稱
        if (fieldName.startsWith("[\"") && fieldName.contains("\"]")) {
            // Example: ["slot1.age"].value gives escapedKey slot1.age and rest .value, so column
            // slot1 is walked with path age.value. A key with no dot after its first character, or
            // a column whose value is null, falls through to the later formats.
            int closeIdx = fieldName.indexOf("\"]");
            String escapedKey = fieldName.substring(2, closeIdx);
            String rest = fieldName.substring(closeIdx + 2);
            int dotInKey = escapedKey.indexOf('.');
            if (dotInKey > 0) {
                String colPart = escapedKey.substring(0, dotInKey);
                // key 中點號之後的路徑接上 "] 之後的路徑
                String jsonPath = escapedKey.substring(dotInKey + 1) + rest;
                Object colValue = getActualValue(actual, colPart);
                if (colValue != null) {
                    return navigateJson(colValue, jsonPath);
                }
            }
        }

        // 格式 2b: field[...] — JSON 陣列路徑（例如 params[0].id）
        int bracketIndex = fieldName.indexOf('[');
        // Checked before the dot form, so params.ext_data[0].id splits at the bracket. The prefix
        // params.ext_data resolves recursively through the dot form and returns the already parsed
        // ext_data value, and navigateJson then walks [0].id on it.
        if (bracketIndex > 0) {
            String colPart = fieldName.substring(0, bracketIndex);
            String restPath = fieldName.substring(bracketIndex);
            Object colValue = getActualValue(actual, colPart);
            if (colValue != null) return navigateJson(colValue, restPath);
        }

        // 格式 2: 點記法 JSONB path（例如 params.ext_data[0].id）
        int dotIndex = fieldName.indexOf('.');
        // Only the first dot separates the column name: params.a.b reads column params and walks
        // a.b inside it.
        if (dotIndex > 0) {
            String colPart = fieldName.substring(0, dotIndex);
            String restPath = fieldName.substring(dotIndex + 1);
            Object colValue = getActualValue(actual, colPart);
            if (colValue != null) return navigateJson(colValue, restPath);
        }

        // Null is returned both when no name form matches and when a JSON path leads nowhere, so a
        // missing column and a null value look the same to callers.
        return null;
    }

    // ==================== JSONB Path 解析 ====================

    private static final com.fasterxml.jackson.databind.ObjectMapper JSON_MAPPER = new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * Takes JSON as text, UTF-8 bytes, an already parsed Map or List, or any object whose toString
     * yields JSON. Text that fails to parse raises AssertionError carrying the value.
     */
    @SuppressWarnings("unchecked")
    private Object navigateJson(Object jsonValue, String path) {
        String jsonStr;
        if (jsonValue instanceof String s) {
            jsonStr = s;
        } else if (jsonValue instanceof byte[] bytes) {
            jsonStr = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } else {
            jsonStr = jsonValue.toString();
        }

        Object parsed;
        try {
            // A Map or List was already parsed by an earlier path step (e.g. ext_data in
            // params.ext_data[0].id) and is walked as it is, since its toString() is no JSON.
            parsed = jsonValue instanceof Map || jsonValue instanceof List
                    ? jsonValue : JSON_MAPPER.readValue(jsonStr, Object.class);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new AssertionError("[EntityValidate] JSONB 欄位值非合法 JSON，無法解析。值: " + jsonStr, e);
        }
        // Splitting on dots turns [0].id into the segments [0] and id. An empty segment, as from a
        // leading dot, is skipped.
        String[] segments = path.split("\\.");
        Object current = parsed;

        for (String segment : segments) {
            if (current == null) return null;
            if (segment.isEmpty()) continue;

            // 檢查是否包含陣列索引，例如 "ext_data[0]" 或 "[0]"
            int bracketStart = segment.indexOf('[');
            if (bracketStart >= 0) {
                String fieldName = segment.substring(0, bracketStart);
                int bracketEnd = segment.indexOf(']', bracketStart);
                if (bracketEnd < 0) return null;
                // The text between the brackets is read as an int. A field prefix, as in
                // ext_data[0], is first looked up in the current Map before indexing.
                int index = Integer.parseInt(segment.substring(bracketStart + 1, bracketEnd));

                if (!fieldName.isEmpty() && current instanceof Map) {
                    current = ((Map<?, ?>) current).get(fieldName);
                }
                if (current instanceof List<?> list) {
                    // An index outside the list gives null rather than an exception.
                    if (index < 0 || index >= list.size()) return null;
                    current = list.get(index);
                } else if (current instanceof Map) {
                    // Allow fallback to Map if index is actually a string key like "0"
                    current = ((Map<?, ?>) current).get(String.valueOf(index));
                } else {
                    return null;
                }
            } else {
                // A plain segment needs a Map at this point; a scalar or a list yields null.
                if (current instanceof Map) {
                    current = ((Map<?, ?>) current).get(segment);
                } else {
                    return null;
                }
            }
        }
        return current;
    }

    public ISAFeatureArgumentResolver getResolver() { return resolver; }
    public List<DatabaseSchema> getSchemas() { return schemas; }
    public Function<String, Connection> getConnectionProvider() { return connectionProvider; }

    /**
     * Builds one map per data row, keyed by header. A table with fewer than two rows gives an
     * empty list. Short rows are padded with empty strings, cells beyond the header count are
     * dropped, and a repeated header keeps its rightmost value.
     */
    private static List<Map<String, String>> dataTableToMaps(DataTable dataTable) {
        List<List<String>> raw = dataTable.cells();
        if (raw.size() < 2) return List.of();
        List<String> headers = raw.get(0);
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 1; i < raw.size(); i++) {
            List<String> row = raw.get(i);
            Map<String, String> map = new LinkedHashMap<>();
            for (int j = 0; j < headers.size(); j++) {
                map.put(headers.get(j), j < row.size() ? row.get(j) : "");
            }
            result.add(map);
        }
        return result;
    }
}
