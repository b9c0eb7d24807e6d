/*
 * Flattens a parsed JSON tree into a Cucumber DataTable whose first row holds headers and whose
 * later rows hold values. convert sends array roots to convertArray, which flattens each element
 * on its own and aligns the rows on the union of their headers. Any other root becomes one header
 * row and one value row. The recursive flatten fills the headers and values lists in step, so
 * index i of one always pairs with index i of the other, and both table builders rely on that
 * pairing. Leaves are rendered by nodeToString, while a value under a "B:" key is rendered whole
 * by serializeNode.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.PathTokenizer;
import ai.dralavik.core.instruction.DralaVikJsonParser.SfNode;

import io.cucumber.datatable.DataTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 編碼模組：將 DralaVik JSON 轉為 Cucumber DataTable。
 *
 * <p>將巢狀的 JSON 物件展平後，轉換為表格結構（首列為 header，其後為資料列）。</p>
 *
 */
public class JsonToDataTableConverter {

    /**
     * 將 DralaVik JSON 物件轉為 Cucumber 原生的 DataTable。
     *
     * <p>根物件處理邏輯：
     * <ul>
     *   <li><strong>根為陣列</strong>：每個元素作為一個資料列，生成多 row DataTable</li>
     *   <li><strong>根為物件</strong>：展平後的 leaf 路徑作為 header，對應值作為單一資料列</li>
     *   <li>展平後沒有任何欄位時，回傳只含一個空字串儲存格的表格</li>
     * </ul>
     * </p>
     *
     * @param root JSON 抽象語法樹的根節點，支援物件或陣列
     * @return Cucumber DataTable 物件
     */
    public static DataTable convert(SfNode root) {
        // An array root yields one data row per element rather than a single row for the whole
        // array.
        if (root instanceof SfNode.ArrayNode arr) {
            return convertArray(arr);
        }

        // 單一 Object 展平成一筆資料
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // A scalar root is not rejected: flatten records it under the empty-string header, so a
        // root number 5 gives header "" and value 5.
        flatten(root, "", headers, values);

        // Only an object with no leaves, such as {} or {"a": []}, reaches here, because empty
        // objects and arrays add no columns; a one-cell table is returned instead of a header row
        // with nothing under it.
        if (headers.isEmpty()) {
            return DataTable.create(List.of(List.of("")));
        }

        List<List<String>> raw = new ArrayList<>();
        raw.add(headers);
        raw.add(values);
        return DataTable.create(raw);
    }

    /**
     * 處理根為 JSON 陣列的情形。
     * 每個陣列元素作為一個資料列，首列為所有元素 leaf key 的聯集。
     *
     * @param arr 陣列節點
     * @return DataTable 物件
     */
    private static DataTable convertArray(SfNode.ArrayNode arr) {
        // Step 1: 收集每個元素的 leaf key-value
        List<List<String>> elementHeaders = new ArrayList<>();
        List<List<String>> elementValues = new ArrayList<>();

        // Each element is flattened with an empty prefix, so its headers are relative to the
        // element: [{"a":{"b":1}}] gives header a.b, not [0].a.b.
        for (SfNode element : arr.elements()) {
            List<String> h = new ArrayList<>();
            List<String> v = new ArrayList<>();
            flatten(element, "", h, v);
            elementHeaders.add(h);
            elementValues.add(v);
        }

        // Step 2: 收集所有 leaf key（保持順序）
        List<String> allHeaders = new ArrayList<>();
        // The union keeps first-seen order, so elements {"a":1} and {"b":2,"a":3} give headers a,
        // b.
        for (List<String> h : elementHeaders) {
            for (String header : h) {
                if (!allHeaders.contains(header)) {
                    allHeaders.add(header);
                }
            }
        }

        // Reached when the array is empty or every element flattens to nothing, for example [] or
        // [{}, []].
        if (allHeaders.isEmpty()) {
            return DataTable.create(List.of(List.of("")));
        }

        // Step 3: 建構表格
        List<List<String>> raw = new ArrayList<>();
        raw.add(allHeaders);

        // 每個元素一列；缺失的欄位填入空字串
        for (int i = 0; i < elementHeaders.size(); i++) {
            List<String> h = elementHeaders.get(i);
            List<String> v = elementValues.get(i);

            // 建立此元素的 key-value mapping
            Map<String, String> map = new LinkedHashMap<>();
            // If one element yields the same header twice, which repeated ">" or "B:" keys at
            // different depths can cause, put keeps the later value, so the row still has one cell
            // per header.
            for (int j = 0; j < h.size(); j++) {
                map.put(h.get(j), v.get(j));
            }

            // 對齊到 allHeaders 的順序，缺失填空字串
            List<String> row = new ArrayList<>();
            for (String header : allHeaders) {
                // A header that an element lacks becomes an empty cell: for [{"a":1},{"b":true}]
                // the rows under headers a, b are [1, ""] and ["", true].
                row.add(map.getOrDefault(header, ""));
            }
            raw.add(row);
        }

        return DataTable.create(raw);
    }

    /**
     * 將 JSON 節點展平為表格的表頭（Header）與資料（Row）陣列。
     * <p>
     * 遞迴解析流程如下：
     * - 若為物件（Object）：key 經跳脫後以點號接在上級路徑後，繼續遞迴；
     *   以 "&gt;" 開頭的 key 直接作為 header，"B:" 欄位則將子節點序列化為單一值。<br>
     * - 若為陣列（Array）：加上 [index] 後綴（例如 1st element = [0]）。<br>
     * - 若為終端值（String/Number/Boolean/Null）：以絕對路徑作為 Header（例如 b.c[1].value）。<br>
     * - Null 值轉換為空字串。<br>
     *
     * @param node    當前遞迴的 JSON 抽象語法樹節點
     * @param headers 輸出：一維 Header 陣列
     * @param values  輸出：對應的一維資料內容陣列
     */
    public static void flatten(SfNode node, List<String> headers, List<String> values) {
        // Starts the recursion with an empty prefix, so top-level keys get no leading dot.
        flatten(node, "", headers, values);
    }

    private static void flatten(SfNode node, String prefix, List<String> headers, List<String> values) {
        if (node instanceof SfNode.ObjectNode obj) {
            for (Map.Entry<String, SfNode> entry : obj.fields().entrySet()) {
                String key = entry.getKey();
                SfNode child = entry.getValue();

                // A ">" key bypasses the path: the key itself, unescaped and unprefixed, becomes
                // the header, and its child must be a leaf because nodeToString throws for objects
                // and arrays.
                if (key.startsWith(">")) {
                    // > prefix 欄位：直接作為 header；以 < 開頭的值會補上目前路徑
                    headers.add(key);
                    String childStr = nodeToString(child);
                    // Only values that nodeToString leaves unquoted can start with "<", namely
                    // bare expressions and strings containing "${". Under prefix a.b the value <x
                    // becomes <a.b.x, while at the top level it is kept as it is.
                    if (childStr.startsWith("<") && !prefix.isEmpty()) {
                        childStr = "<" + prefix + "." + childStr.substring(1);
                    }
                    values.add(childStr);
                } else if ("B:".equals(key)) {
                    // B: 欄位：子節點整體序列化為單一值
                    headers.add("B:");
                    // The "B:" header is fixed and never prefixed, and the whole child, even an
                    // object or array, goes into one cell as JSON-like text.
                    values.add(serializeNode(child));
                } else {
                    // Ordinary keys are passed through PathTokenizer.escapeKey and joined to the
                    // parent path with a dot, so prefix b and key c give b.c.
                    String escaped = PathTokenizer.escapeKey(key);
                    String path = prefix.isEmpty() ? escaped : prefix + "." + escaped;
                    flatten(child, path, headers, values);
                }
            }
        } else if (node instanceof SfNode.ArrayNode arr) {
            // Array indexes attach with no dot, so the second element under b.c gives b.c[1]; an
            // empty array adds no header at all.
            for (int i = 0; i < arr.elements().size(); i++) {
                String path = prefix + "[" + i + "]";
                flatten(arr.elements().get(i), path, headers, values);
            }
        } else {
            // 終端節點
            headers.add(prefix);
            values.add(nodeToString(node));
        }
    }

    /**
     * 將 JSON 節點序列化為字串表示。
     *
     * @param node 要序列化的節點
     * @return JSON 字串或表達式
     */
    private static String serializeNode(SfNode node) {
        // Unlike nodeToString, this keeps nested structure, writes null as null and always quotes
        // strings, even those with "${". For example, an object with x holding [1, "a", null]
        // becomes {"x": [1, "a", null]}.
        if (node instanceof SfNode.ObjectNode obj) {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (var e : obj.fields().entrySet()) {
                if (!first) sb.append(", ");
                sb.append("\"").append(e.getKey()).append("\": ").append(serializeNode(e.getValue()));
                first = false;
            }
            sb.append("}");
            return sb.toString();
        } else if (node instanceof SfNode.ArrayNode arr) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < arr.elements().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(serializeNode(arr.elements().get(i)));
            }
            sb.append("]");
            return sb.toString();
        } else if (node instanceof SfNode.StringNode s) {
            return "\"" + s.value() + "\"";
        } else if (node instanceof SfNode.NumberNode n) {
            return n.raw();
        } else if (node instanceof SfNode.BooleanNode b) {
            return String.valueOf(b.value());
        } else if (node instanceof SfNode.NullNode) {
            return "null";
        } else if (node instanceof SfNode.BareExpressionNode e) {
            return e.expression();
        } else {
            throw new IllegalArgumentException("Unknown SfNode type: " + node.getClass());
        }
    }

    /**
     * 將終端 JSON 節點轉為對應的純文字值或特殊表達語法。
     * <ul>
     *   <li>String → 帶有雙引號的字串，若含有 <code>${...}</code> 則直接保留原狀作為字串組合</li>
     *   <li>Number → 原樣輸出文本</li>
     *   <li>Boolean → true / false 字串</li>
     *   <li>Null → 空字串</li>
     * </ul>
     * 
     *
     * @param node JSON 節點實例
     * @return 格式化後的值字串
     */
    private static String nodeToString(SfNode node) {
        if (node instanceof SfNode.StringNode s) {
            // A string holding "${" is returned bare, without added quotes; any other string is
            // wrapped, so abc becomes "abc".
            if (s.value().contains("${")) {
                return s.value();
            }
            return "\"" + s.value() + "\"";
        } else if (node instanceof SfNode.NumberNode n) {
            return n.raw();
        } else if (node instanceof SfNode.BooleanNode b) {
            return String.valueOf(b.value());
        } else if (node instanceof SfNode.NullNode) {
            // Null maps to an empty cell, the same cell convertArray uses for headers an element
            // lacks.
            return "";
        } else if (node instanceof SfNode.BareExpressionNode e) {
            return e.expression();
        } else if (node instanceof SfNode.ObjectNode) {
            // Reachable only through a ">" key whose value is an object or array, since flatten
            // recurses into those everywhere else.
            throw new IllegalArgumentException("無法將 ObjectNode 轉為純值，物件應被扁平化");
        } else if (node instanceof SfNode.ArrayNode) {
            throw new IllegalArgumentException("無法將 ArrayNode 轉為純值，陣列應被扁平化");
        } else {
            throw new IllegalArgumentException("Unknown SfNode type: " + node.getClass());
        }
    }
}
