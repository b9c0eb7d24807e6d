package ai.dralavik.core.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 路徑分詞器，將點記法路徑轉換為 token 清單。
 * <p>
 * 支援兩種語法：
 * <ul>
 *   <li><strong>點記法</strong>：{@code body.items.0.name} → ["body", "items", "0", "name"]</li>
 *   <li><strong>Bracket Notation</strong>：{@code body.["extensions.oracle"].enabled}
 *       → ["body", "extensions.oracle", "enabled"]</li>
 * </ul>
 * bracket notation 使用 {@code ["key"]} 語法，
 * 內容保留引號內的所有字元（含 {@code .}），不再拆分。
 * </p>
 *
 */
public final class PathTokenizer {

    private PathTokenizer() {
        // 工具類別
    }

    /**
     * 將點記法路徑轉換為 token 清單。
     * <p>
     * {@code null} 或空字串路徑回傳空清單。
     * </p>
     *
     * @param path 路徑字串，例如 "body.items.0.name"
     *             或 "body.[\"extensions.oracle\"].enabled"
     * @return 路徑 token 清單
     * @throws IllegalArgumentException 若 bracket notation 未閉合
     */
    public static List<String> tokenize(final String path) {
        if (path == null) {
            return List.of();
        }
        if (path.isEmpty()) {
            return List.of();
        }

        final List<String> tokens = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        int i = 0;
        final int len = path.length();

        while (i < len) {
            // 檢查 bracket notation [" 開頭
            if (i + 1 < len && path.charAt(i) == '[' && path.charAt(i + 1) == '"') {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                // The key ends at the first "] after the opening, so a key cannot contain "]. Dots
                // inside are kept, e.g. body.["a.b"].c gives body, a.b, c. [""] yields an empty
                // token.
                final int closeIdx = path.indexOf("\"]", i + 2);
                if (closeIdx < 0) {
                    throw new IllegalArgumentException(
                            "未閉合的 bracket notation: " + path);
                }
                tokens.add(path.substring(i + 2, closeIdx));
                i = closeIdx + 2;
                // 略過 bracket 後緊接的點號
                if (i < len && path.charAt(i) == '.') {
                    i++;
                }
                continue;
            }

            // 傳統點記法分詞
            if (path.charAt(i) == '.') {
                // Empty segments are dropped, so a..b gives a, b, and both .a and a. give just a.
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                i++;
            } else {
                current.append(path.charAt(i));
                i++;
            }
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * 將包含點號的路徑片段轉為 bracket notation。
     * 不含 {@code .} 或已含 {@code [} 的 key 原樣回傳。
     * <p>
     * 例：{@code "extensions.oracle"} → {@code ["extensions.oracle"]}，
     * {@code "enabled"} → {@code "enabled"}。
     * </p>
     */
    public static String escapeKey(final String key) {
        // A key containing [ is returned unchanged even if it has dots, so tokenize will split it
        // at each dot.
        if (key.contains(".") && !key.contains("[")) {
            return "[\"" + key + "\"]";
        }
        return key;
    }
}
