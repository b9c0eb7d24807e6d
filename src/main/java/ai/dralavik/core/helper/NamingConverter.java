package ai.dralavik.core.helper;

import java.util.Map;

/**
 * 命名轉換工具，處理 DB 欄位名稱（snake_case）與 DataTable header（camelCase）之間的對應。
 */
public final class NamingConverter {

    private NamingConverter() {
        // 工具類別
    }

    /**
     * snake_case 轉 camelCase，例如 {@code fn_merchant} → {@code fnMerchant}。
     * 不含底線的名稱原樣回傳。
     */
    public static String snakeToCamel(final String name) {
        if (name == null || !name.contains("_")) {
            return name;
        }
        final StringBuilder sb = new StringBuilder();
        boolean upperNext = false;
        for (final char c : name.toCharArray()) {
            if (c == '_') {
                // Leading underscores set no capital, and a trailing one is dropped. "_id" → "id",
                // "a__b" → "aB", "a_" → "a".
                upperNext = sb.length() > 0;
            } else {
                sb.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return sb.toString();
    }

    /**
     * camelCase 轉 snake_case，例如 {@code orderTotal} → {@code order_total}。
     * 已是 snake_case 的名稱原樣回傳。
     */
    public static String camelToSnake(final String name) {
        if (name == null) {
            return null;
        }
        // An underscore goes only between a lowercase letter or digit and a capital. "userID" →
        // "user_id", but "HTTPServer" → "httpserver".
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /**
     * 取得 DB 欄位在 DataTable 資料列中的值。
     * <p>
     * header 可寫成欄位名稱、其 camelCase 形式，或任何轉為 snake_case 後與欄位名稱相同（不分大小寫）的名稱。
     * </p>
     *
     * @return 對應的值，找不到時為 null
     */
    public static String getRowValue(final Map<String, String> row, final String columnName) {
        // The exact name wins, then the camelCase form. After that, the first key in map order
        // whose snake_case form matches is used.
        if (row.containsKey(columnName)) {
            return row.get(columnName);
        }
        final String camel = snakeToCamel(columnName);
        if (row.containsKey(camel)) {
            return row.get(camel);
        }
        for (final Map.Entry<String, String> entry : row.entrySet()) {
            if (entry.getKey() != null && camelToSnake(entry.getKey()).equalsIgnoreCase(columnName)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
