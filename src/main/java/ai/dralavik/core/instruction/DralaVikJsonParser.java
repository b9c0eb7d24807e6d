/*
 * Parses JSON text that may contain bare expressions into an SfNode tree, by recursive descent
 * over a single string. Every private method shares the cursor pos. parseValue skips whitespace
 * and chooses a parser by the next character. parseObject and parseArray call parseValue for each
 * member and use endOfContainer to consume the separator, leaving pos just past what they read.
 * Errors take the cursor position at the moment they are created, so some methods move pos back
 * before throwing. parse resets pos to 0 first, so calling it again on the same instance reparses
 * from the start.
 */
package ai.dralavik.core.instruction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 解析模組：讀取 JsonApiCall 與 JsonResponseValidate 的 JSON doc string。
 *
 * <p>語法為 JSON 加上一項擴充：不以 <code>&#123;</code>、{@code [} 或 {@code "} 開頭，
 * 且不是 {@code true}、{@code false}、{@code null} 或 JSON 數字的值，視為裸表達式（bare expression），
 * 其內容（去除前後空白）延伸到括號與引號之外的下一個 {@code ,}、<code>&#125;</code> 或 {@code ]}，例如
 * {@code $orderId}、{@code <id}、{@code <H:Location}、{@code &ge(0)&le(100)}、{@code @time(now-1d)}。</p>
 *
 * <p>格式錯誤（物件、陣列或字串未閉合、缺少 {@code :} 或 {@code ,}、空值、根值之後仍有文字）
 * 拋出 IllegalArgumentException，訊息標示位置。</p>
 */
public class DralaVikJsonParser {

    /**
     * Matches strict JSON numbers only: -0.5e3 and 1.50 match, while 01, +1, 1. and .5 do not and
     * become bare expressions.
     */
    private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    private final String content;
    private int pos;

    public DralaVikJsonParser(String content) {
        // A null content becomes empty text, so parse fails with a missing-value error at position
        // 0.
        this.content = content != null ? content : "";
    }

    /**
     * 解析整份內容為一個根節點。
     *
     * @return 根節點
     * @throws IllegalArgumentException 若內容格式錯誤
     */
    public SfNode parse() {
        pos = 0;
        SfNode root = parseValue();
        skipWhitespace();
        if (pos < content.length()) {
            // Covers input such as "{} x": the root value parses, but text remains after it.
            throw error("根值之後有多餘的文字");
        }
        return root;
    }

    private SfNode parseValue() {
        skipWhitespace();
        if (pos >= content.length()) {
            throw error("缺少值");
        }
        char c = content.charAt(pos);
        if (c == '{') {
            return parseObject();
        }
        if (c == '[') {
            return parseArray();
        }
        if (c == '"') {
            return new SfNode.StringNode(parseString());
        }
        return parseBare();
    }

    private SfNode parseObject() {
        // start records the position of the opening brace for the unclosed-object message, and
        // pos++ steps past the brace.
        int start = pos++;
        Map<String, SfNode> fields = new LinkedHashMap<>();
        skipWhitespace();
        // The empty object is handled first because the loop below requires a quoted key; a
        // trailing comma, as in {"a":1,}, therefore fails with the quoted-key error.
        if (pos < content.length() && content.charAt(pos) == '}') {
            pos++;
            return new SfNode.ObjectNode(fields);
        }
        while (true) {
            skipWhitespace();
            if (pos >= content.length()) {
                throw error("物件未閉合（起始位置 " + start + "）");
            }
            if (content.charAt(pos) != '"') {
                throw error("物件的 key 必須是帶引號的字串");
            }
            String key = parseString();
            skipWhitespace();
            if (pos >= content.length() || content.charAt(pos) != ':') {
                throw error("key \"" + key + "\" 之後缺少 ':'");
            }
            pos++;
            // A repeated key replaces the earlier value but keeps the place where the key first
            // appeared, since LinkedHashMap keeps insertion order on put.
            fields.put(key, parseValue());
            if (endOfContainer('}', "物件", start)) {
                return new SfNode.ObjectNode(fields);
            }
        }
    }

    private SfNode parseArray() {
        int start = pos++;
        List<SfNode> elements = new ArrayList<>();
        skipWhitespace();
        // A trailing comma, as in [1,], reaches parseBare at the ] and fails with a missing value.
        if (pos < content.length() && content.charAt(pos) == ']') {
            pos++;
            return new SfNode.ArrayNode(elements);
        }
        while (true) {
            elements.add(parseValue());
            if (endOfContainer(']', "陣列", start)) {
                return new SfNode.ArrayNode(elements);
            }
        }
    }

    /**
     * 讀取值之後的分隔符：{@code ,} 回傳 false（繼續），閉合符號回傳 true。
     */
    private boolean endOfContainer(char close, String kind, int start) {
        skipWhitespace();
        if (pos >= content.length()) {
            throw error(kind + "未閉合（起始位置 " + start + "）");
        }
        char c = content.charAt(pos++);
        if (c == close) {
            return true;
        }
        if (c != ',') {
            // The cursor is moved back so that the error points at the unexpected character and
            // not past it.
            pos--;
            throw error("缺少 ','");
        }
        return false;
    }

    private String parseString() {
        int start = pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < content.length()) {
            char c = content.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= content.length()) {
                break;
            }
            // Escapes other than b, f, n, r, t and u yield the escaped character itself, which
            // covers \", \\ and \/.
            char e = content.charAt(pos++);
            switch (e) {
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > content.length()) {
                        throw error("不完整的 \\u 跳脫");
                    }
                    try {
                        sb.append((char) Integer.parseInt(content.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("無效的 \\u 跳脫");
                    }
                    pos += 4;
                }
                default -> sb.append(e);
            }
        }
        // Resetting pos to start makes the error point at the opening quote of the unclosed
        // string.
        pos = start;
        throw error("字串未閉合");
    }

    /**
     * 讀取 true / false / null、JSON 數字或裸表達式，直到括號與引號之外的 {@code ,}、<code>&#125;</code> 或 {@code ]}。
     */
    private SfNode parseBare() {
        int start = pos;
        // depth counts parentheses so that separators inside them, as in &between(1,5), do not end
        // the value. Quoted text is skipped in the same way, and a backslash inside quotes skips
        // the next character.
        int depth = 0;
        boolean inQuote = false;
        while (pos < content.length()) {
            char c = content.charAt(pos);
            if (inQuote) {
                if (c == '\\') {
                    pos++;
                } else if (c == '"') {
                    inQuote = false;
                }
            } else if (c == '"') {
                inQuote = true;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth <= 0 && (c == ',' || c == '}' || c == ']')) {
                break;
            }
            pos++;
        }
        // Math.min covers the case where a backslash at the very end pushed pos one past the
        // content.
        String text = content.substring(start, Math.min(pos, content.length())).trim();
        if (text.isEmpty()) {
            // An empty value, as in [1,,2], is reported at the position where it starts.
            pos = start;
            throw error("缺少值");
        }
        switch (text) {
            case "true":
                return new SfNode.BooleanNode(true);
            case "false":
                return new SfNode.BooleanNode(false);
            case "null":
                return new SfNode.NullNode();
            default:
                // Any text that is not a literal or a strict JSON number becomes a
                // BareExpressionNode holding its trimmed text.
                return JSON_NUMBER.matcher(text).matches()
                        ? new SfNode.NumberNode(text) : new SfNode.BareExpressionNode(text);
        }
    }

    private void skipWhitespace() {
        while (pos < content.length() && Character.isWhitespace(content.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("[DralaVikJsonParser] 位置 " + pos + "：" + message);
    }

    /**
     * DralaVik JSON 抽象語法樹節點。
     */
    public sealed interface SfNode {

        /** 物件，欄位依文件順序排列。 */
        record ObjectNode(Map<String, SfNode> fields) implements SfNode {}

        /** 陣列。 */
        record ArrayNode(List<SfNode> elements) implements SfNode {}

        /** 字串（跳脫字元已解碼）。 */
        record StringNode(String value) implements SfNode {}

        /** 數字，保留原始寫法（例如 {@code 1.50}）。 */
        record NumberNode(String raw) implements SfNode {}

        /** 布林值。 */
        record BooleanNode(boolean value) implements SfNode {}

        /** null。 */
        record NullNode() implements SfNode {}

        /** 裸表達式，例如 {@code $orderId}、{@code <id}、{@code &isNotNull}。 */
        record BareExpressionNode(String expression) implements SfNode {}
    }
}
