package ai.dralavik.core.helper;

import ai.dralavik.core.context.ScenarioContext;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISA 格式 Feature 文件的參數與變數解析器。
 * <p>
 * 此類別集中管理變數解析、約束驗證與 ScenarioContext 操作相關的功能。
 * ScenarioContext 透過建構時注入的 Supplier 取得。
 * <ul>
 *   <li>header row 使用 <strong>&gt;contextKey</strong> 定義要存入 ScenarioContext 的變數名稱</li>
 *   <li>data row 使用 <strong>&lt;executionKey</strong> 對應 execution variable（如 {@code <id}）</li>
 *   <li><strong>支援 null executionVariable：</strong>當沒有任何 contextKey 需要提取時，executionVariable 可為 null</li>
 * </ul>
 */
public class ISAFeatureArgumentResolver implements FeatureArgumentResolver {

    /**
     * Supplier is called on every access, so each lookup goes to whatever ScenarioContext the
     * supplier returns at that moment rather than one fixed at construction.
     */
    private final Supplier<ScenarioContext> scenarioContextSupplier;

    /**
     * 建構函數：使用 Supplier 注入 ScenarioContext
     *
     * @param scenarioContextSupplier 用於提供 ScenarioContext 的 Supplier
     */
    public ISAFeatureArgumentResolver(Supplier<ScenarioContext> scenarioContextSupplier) {
        this.scenarioContextSupplier = scenarioContextSupplier;
    }

    /**
     * 取得 ScenarioContext 實例
     *
     * @return ScenarioContext 實例
     */
    private ScenarioContext getScenarioContext() {
        return scenarioContextSupplier.get();
    }

    // ==================== Now 管理 ====================

    /**
     * 設定基準時間 ($now)。
     * <p>
     * 此方法會解析時間表達式並將結果儲存在 ScenarioContext 中，
     * 作為後續相對時間計算的基準。
     *
     * @param timeString 時間字串（ISO 格式或相對時間表達式）
     */
    public void setNow(String timeString) {
        // Relative expressions such as now-1d are resolved against the current $now before it is
        // replaced, so setNow("now+1d") moves the base forward by one day from the previous base.
        ZonedDateTime zonedDateTime = parseTimeExpression(timeString);
        // 使用 putObject 儲存 ZonedDateTime 物件
        getScenarioContext().putObject("now", zonedDateTime);
    }

    /**
     * 取得基準時間 ($now)。
     *
     * @return 基準時間，若未設定則返回當前時間
     */
    public ZonedDateTime getNow() {
        // 嘗試從 ScenarioContext 取得物件形式的 now
        Object now = getScenarioContext().get("now");
        // Anything stored under "now" that is not a ZonedDateTime is ignored and the wall clock is
        // used, so repeated calls without setNow return different instants.
        if (now instanceof ZonedDateTime) {
            return (ZonedDateTime) now;
        }
        // 如果沒有設定，預設使用當前時間
        return ZonedDateTime.now();
    }

    // ==================== Context Case 變數提取 ====================

    /**
     * 分析 context case 的 header row，識別所有定義的 contextKey。
     * <p>
     * 當 header 以 {@code >} 開頭時，表示這是一個需要從 executionVariable
     * 提取並存入 ScenarioContext 的 contextKey；null 的 header 會被跳過。
     *
     * @param headers context case 的 header row
     * @return Map<columnIndex, contextKeyName> 僅包含以 {@code >} 開頭的欄位索引和名稱
     * @throws IllegalArgumentException 當 {@code >} 後面沒有名稱，或使用保留名稱 now 時
     */
    public Map<Integer, String> parseContextKeys(List<String> headers) {
        // Keys are column indexes, which lets extractAndStoreVariables align each >contextKey with
        // the <executionKey in the same column of the data row.
        Map<Integer, String> contextKeyMap = new HashMap<>();

        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            // Null headers and headers without the > prefix are skipped; they produce no entry and
            // never cause an error.
            if (header != null && header.startsWith(">")) {
                // 提取變數名稱（移除 > 前綴）
                String contextKey = header.substring(1);
                if (contextKey.isEmpty()) {
                    // 使用者使用了 > 但後面沒有變數名稱
                    throw new IllegalArgumentException(
                            String.format("VAR-System 錯誤：header 欄位 %d 使用了 > 符號但沒有提供變數名稱（>）。" +
                                            ">contextKey 必須有名稱，例如 >agentId。",
                                    i)
                    );
                }
                // 禁止使用 now 作為 context key（避免覆寫保留變數）
                if ("now".equals(contextKey)) {
                    throw new IllegalArgumentException(
                            "'now' 是保留變數名稱，不可作為 context key 使用"
                    );
                }
                contextKeyMap.put(i, contextKey);
            }
        }

        return contextKeyMap;
    }

    /**
     * 從 executionVariable 中提取欄位，並存入 ScenarioContext。
     * <p>
     * <ul>
     *   <li>data row 使用 {@code <executionKey} 對應 execution variable（如 {@code <id}）</li>
     *   <li>將提取的值存入 ScenarioContext（如 {@code agentId=6788}）</li>
     *   <li><strong>支援 null executionVariable：</strong>當沒有 contextKey 需要提取時，executionVariable 可為 null</li>
     * </ul>
     *
     * @param row              data row 資料（包含所有 contextCase 欄位）
     * @param contextKeyMap    context key 映射（由 {@link #parseContextKeys} 解析）
     * @param executionVariable 執行變數物件（Map 或其他物件，可為 null）
     * @throws IllegalStateException 當 contextKey 存在但 executionVariable 為 null 時
     */
    public void extractAndStoreVariables(List<String> row, Map<Integer, String> contextKeyMap, Object executionVariable) {
        // Fail-Fast: 如果 executionVariable 為 null 但有需要提取的變數，拋出 IllegalStateException
        if (executionVariable == null) {
            // A null executionVariable is accepted only when the header declares no >contextKey;
            // with an empty map the method returns without touching the context.
            if (!contextKeyMap.isEmpty()) {
                throw new IllegalStateException(
                        "VAR-System 錯誤：executionVariable 為 null，但有 contextKey 需要提取。" +
                                "請確認 executionVariable 不為 null。"
                );
            }
            // executionVariable 為 null 且沒有需要提取的變數，直接返回
            return;
        }

        // Fail-Fast 驗證 1：確保 contextKeyMap 中每個欄位在 dataRow 中都有對應的 <executionKey
        for (Map.Entry<Integer, String> entry : contextKeyMap.entrySet()) {
            // This pass checks header-to-row pairing; the next pass checks row-to-header pairing.
            // Together they require > and < markers to occupy exactly the same columns.
            int columnIndex = entry.getKey();
            String contextKey = entry.getValue();

            // Header columns past the end of a shorter data row are skipped by both validation and
            // extraction, so a truncated row stores nothing for those keys and raises no error.
            if (columnIndex < row.size()) {
                String dataValue = row.get(columnIndex);
                if (dataValue != null && dataValue.startsWith("<")) {
                    // 驗證 <executionKey 格式
                    String executionKeyName = dataValue.substring(1);
                    if (executionKeyName.isEmpty()) {
                        throw new IllegalArgumentException(
                                String.format("VAR-System 錯誤：data row 欄位 %d 使用了 < 符號但沒有提供變數名稱（<）。" +
                                                "<executionKey 必須有名稱，例如 <id。",
                                        columnIndex)
                        );
                    }
                } else {
                    // 缺少 <executionKey 格式
                    throw new IllegalArgumentException(
                            String.format("VAR-System 錯誤：header 欄位 %d 定義了 >%s，但 data row 對應位置不是 <executionKey 格式（實際值：%s）。" +
                                            ">contextKey 與 <executionKey 必須成對且同欄位對齊。",
                                    columnIndex, contextKey, dataValue)
                    );
                }
            }
        }

        // Fail-Fast 驗證 2：確保 dataRow 中每個 <executionKey 在 contextKeyMap 中都有對應的 >contextKey
        for (int i = 0; i < row.size(); i++) {
            // A "<" cell under a header without ">" fails here even when that column carries an
            // ordinary value in the header.
            String dataValue = row.get(i);
            if (dataValue != null && dataValue.startsWith("<")) {
                String executionKeyName = dataValue.substring(1);
                // 驗證變數名稱不為空
                if (executionKeyName.isEmpty()) {
                    throw new IllegalArgumentException(
                            String.format("VAR-System 錯誤：data row 欄位 %d 使用了 < 符號但沒有提供變數名稱（<）。" +
                                            "<executionKey 必須有名稱，例如 <id。",
                                    i)
                    );
                }
                if (!contextKeyMap.containsKey(i)) {
                    throw new IllegalArgumentException(
                            String.format("VAR-System 錯誤：data row 欄位 %d 使用了 <executionKey（<%s），但 header 對應位置沒有定義 >contextKey。" +
                                            ">contextKey 與 <executionKey 必須成對且同欄位對齊。",
                                    i, executionKeyName)
                    );
                }
            }
        }

        // 1. 取得要查詢的 executionVariable 物件（不做轉換）
        Object executionObj;
        if (executionVariable instanceof Map) {
            executionObj = executionVariable;
        } else {
            // A plain object is read through its fields as a Map; a List root stays as it is for
            // [0] paths.
            executionObj = executionVariable instanceof List ? executionVariable : toMap(executionVariable);
        }

        // 2. 從 executionVariable 中提取 <executionKey 對應的欄位
        for (Map.Entry<Integer, String> entry : contextKeyMap.entrySet()) {
            int columnIndex = entry.getKey();
            String contextKey = entry.getValue();

            if (columnIndex < row.size()) {
                // Both validation passes have already run, so every cell reached here at a mapped
                // column starts with "<" and has a non-empty name.
                String executionKey = row.get(columnIndex);

                // 處理 <executionKey 格式（移除 < 前綴）
                if (executionKey != null && executionKey.startsWith("<")) {
                    String executionKeyName = executionKey.substring(1);

                    // 驗證 key 存在（Fail-Fast 前置檢查）
                    if (!containsNestedKeyFromObject(executionObj, executionKeyName)) {
                        throw new IllegalStateException(
                                String.format("VAR-System 錯誤：找不到 execution key '%s'。請確認 executionVariable 中包含此 key。",
                                        executionKeyName)
                        );
                    }

                    // 使用支援巢狀路徑的方法取值
                    Object value = getNestedValueFromObject(executionObj, executionKeyName);

                    // 存入 ScenarioContext（保留原始類型）
                    getScenarioContext().putObject(contextKey, value);
                }
            }
        }
    }

    /**
     * 支援巢狀路徑取得值（使用 PathTokenizer 共享工具類別）
     * <p>
     * 此方法委派給 {@link #getNestedValueFromObject(Object, String)}
     *
     * @param map  來源 Map
     * @param path JSON path (支援 obj.key, obj[0], list[0].id)
     * @return 路徑對應的值，若路徑不存在則返回 null
     * @see PathTokenizer
     */
    public Object getNestedValue(Map<String, Object> map, String path) {
        return getNestedValueFromObject(map, path);
    }

    /**
     * 支援巢狀路徑取得值
     * <p>
     * 此方法使用 PathTokenizer 將路徑分解為 tokens，然後逐步取得值。
     * 只能走訪 Map 與 List 結構，遇到其他型別時返回 null。
     * <p>
     * <strong>路徑格式支援：</strong>
     * <ul>
     *   <li>簡單 key: "id", "status"</li>
     *   <li>巢狀路徑: "message.id", "user.profile.email"</li>
     *   <li>陣列索引: "array[0]", "message[2].status"</li>
     * </ul>
     *
     * @param root 來源物件
     * @param path JSON path (支援 obj.key, obj[0], list[0].id)
     * @return 路徑對應的值，若路徑不存在則返回 null
     * @see PathTokenizer
     */
    public Object getNestedValueFromObject(Object root, String path) {
        // Returns null both for a missing path and for a present value that is null; callers that
        // need to tell these apart use containsNestedKeyFromObject.
        if (root == null || path == null) return null;

        // 如果是 Map 且 path 不包含點號和方括號，直接從 Map 取值
        if (root instanceof Map && !path.contains(".") && !path.contains("[")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) root;
            return map.get(path);
        }

        // 使用 PathTokenizer 進行路徑解析
        List<String> keys = PathTokenizer.tokenize(path);
        Object current = root;

        for (String key : keys) {
            if (current == null) return null;

            // 檢測是否為陣列索引格式
            if (key.contains("[")) {
                // Only the first bracket pair in a token is read. For "items[2]" the base key is
                // "items" and the index 2; for "[0]" the base is empty and the index applies to
                // the current object itself.
                int bracketStart = key.indexOf('[');
                int bracketEnd = key.indexOf(']');
                String baseKey = key.substring(0, bracketStart);
                // A non-numeric index throws NumberFormatException instead of returning null.
                int index = Integer.parseInt(key.substring(bracketStart + 1, bracketEnd));

                // 如果 baseKey 不為空，先根據 baseKey 取值
                if (!baseKey.isEmpty()) {
                    if (current instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> currentMap = (Map<String, Object>) current;
                        current = currentMap.get(baseKey);
                    } else {
                        return null;
                    }
                }

                // 處理陣列索引（支援 List 結構）
                if (current instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> list = (List<Object>) current;
                    // A negative or out-of-range index returns null here, while
                    // containsNestedKeyFromObject throws for the same path.
                    if (index >= 0 && index < list.size()) {
                        current = list.get(index);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                // 普通 key 取值（支援 Map 結構）
                if (current instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> currentMap = (Map<String, Object>) current;
                    current = currentMap.get(key);
                    // Stops as soon as a key is missing or maps to null, so later tokens are never
                    // evaluated on a null.
                    if (current == null) return null;
                } else {
                    return null;
                }
            }
        }

        return current;
    }

    /**
     * 檢查巢狀路徑的 key 是否存在（用於 Fail-Fast 驗證）
     * <p>
     * 使用 PathTokenizer 逐步遍歷路徑，在找不到 key 時立即返回 false。
     *
     * @param map  來源 Map
     * @param path JSON path (支援 obj.key, obj[0], list[0].id)
     * @return true 若 key 存在；false 若路徑中任何一個 key 不存在
     */
    private boolean containsNestedKey(Map<String, Object> map, String path) {
        return containsNestedKeyFromObject(map, path);
    }

    /**
     * 檢查巢狀路徑的 key 是否存在（用於 Fail-Fast 驗證）
     * <p>
     * 使用 PathTokenizer 逐步遍歷路徑，在找不到 key 時立即返回 false；
     * 陣列索引超出範圍或對非 List 使用索引時拋出 IllegalStateException。
     *
     * @param root 來源物件
     * @param path JSON path (支援 obj.key, obj[0], list[0].id)
     * @return true 若 key 存在；false 若路徑中任何一個 key 不存在
     */
    private boolean containsNestedKeyFromObject(Object root, String path) {
        // A null root or null path counts as "not present", which makes extractAndStoreVariables
        // report a missing execution key.
        if (root == null || path == null) return false;

        // 如果是 Map 且 path 不包含點號和方括號，直接從 Map 檢查
        if (root instanceof Map && !path.contains(".") && !path.contains("[")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) root;
            return map.containsKey(path);
        }

        // 將 path 分割成 tokens
        List<String> keys = PathTokenizer.tokenize(path);
        Object current = root;

        for (String key : keys) {
            if (current == null) return false;

            // 檢測是否為陣列索引格式
            if (key.contains("[")) {
                int bracketStart = key.indexOf('[');
                int bracketEnd = key.indexOf(']');
                String baseKey = key.substring(0, bracketStart);
                int index = Integer.parseInt(key.substring(bracketStart + 1, bracketEnd));

                // 如果 baseKey 不為空，先根據 baseKey 取值並檢查
                if (!baseKey.isEmpty()) {
                    if (current instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> currentMap = (Map<String, Object>) current;
                        // containsKey is used rather than get() != null so that a key explicitly
                        // mapped to null still counts as present.
                        if (!currentMap.containsKey(baseKey)) {
                            return false;
                        }
                        current = currentMap.get(baseKey);
                    } else {
                        return false;
                    }
                }

                // 處理陣列索引（支援 List 結構）
                if (current instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> list = (List<Object>) current;
                    // Unlike a missing map key, which returns false, an out-of-range index throws
                    // with the offending label, for example "items[3]" on a list of size 2.
                    if (index >= 0 && index < list.size()) {
                        current = list.get(index);
                    } else {
                        // 索引超出範圍時拋出例外，訊息中標示出錯的陣列欄位
                        String label = baseKey.isEmpty() ? String.format("[%d]", index) : String.format("%s[%d]", baseKey, index);
                        throw new IllegalStateException(String.format("VAR-System 錯誤：陣列索引 '%s' 超出範圍（List 大小為 %d）。", label, list.size()));
                    }
                } else {
                    // 非 List 卻使用 [] 存取，明確告知型別錯誤
                    String fieldName = baseKey.isEmpty() ? "root" : baseKey;
                    // A base key that maps to null reaches this branch and is reported with type
                    // "null".
                    String actualType = current == null ? "null" : current.getClass().getSimpleName();
                    throw new IllegalStateException(String.format("VAR-System 錯誤：'%s' 不是 List，無法使用陣列索引存取。實際類型為 %s。", fieldName, actualType));
                }
            } else {
                // 普通 key 取值並檢查（支援 Map 結構）
                if (current instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> currentMap = (Map<String, Object>) current;
                    if (!currentMap.containsKey(key)) {
                        return false; // key 不存在
                    }
                    current = currentMap.get(key);
                } else {
                    return false;
                }
            }
        }

        // True means every token was found; the final value itself may still be null.
        return true;
    }

    /**
     * 將 Object 轉換為 Map<String, Object>（支援 POJO 和 Map）
     *
     * @param executionVariable 來源物件（可能是 POJO 或 Map）
     * @return 轉換後的 Map<String, Object>，若無法轉換則返回包含此物件的單一條目 Map（key="value"）
     */
    private Map<String, Object> toMap(Object executionVariable) {
        if (executionVariable instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) executionVariable;
            return map;
        }

        // POJO 轉換為 Map（使用反射）
        Map<String, Object> result = new HashMap<>();

        // 如果物件為 null，返回空 Map
        if (executionVariable == null) {
            return result;
        }

        try {
            Field[] fields = executionVariable.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(executionVariable);
                result.put(field.getName(), value);
            }
        } catch (IllegalAccessException | IllegalArgumentException | SecurityException | InaccessibleObjectException e) {
            // 反射失敗時，返回包含此物件的單一條目 Map（使用 "value" 作為 key）
            result.put("value", executionVariable);
        }

        return result;
    }

    // ==================== FeatureArgumentResolver 介面實作 ====================

    @Override
    public Object resolveVariable(String value) {
        return resolveValue(value);
    }

    /**
     * 解析 expectedValue（可能包含約束）並與 actualValue 進行驗證。
     * <p>
     * 處理邏輯：
     * <ol>
     *   <li>解析變數引用（如 $uuid, $token）</li>
     *   <li>如果值包含約束符號 &amp;，執行約束驗證並返回 null</li>
     *   <li>如果是引號包裹的值（如 "$uuid"），視為字面字串，不解析變數</li>
     *   <li>如果是時間戳且實際值是日期時間，進行時間比較</li>
     *   <li>如果是數值且實際值是數值，進行數值比較（處理 long/int 型別差異）</li>
     * </ol>
     *
     * @param expectedValue 預期值（可能包含變數或約束）
     * @param actualValue   實際值
     * @param fieldName     欄位名稱（用於錯誤訊息）
     * @param entityName    實體名稱（用於錯誤訊息）
     * @return 解析後的預期值；若已在此方法內完成驗證則返回 null
     * @throws AssertionError 當驗證失敗時
     */
    @Override
    public Object resolveAndValidate(String expectedValue, Object actualValue, String fieldName, String entityName) {
        // 判斷是否為引號包裹的字串（表示使用者想要字面值，不解析變數）
        boolean isQuoted = isQuotedValue(expectedValue);

        // 解析變數（如果不是引號包裹，會嘗試解析變數和表達式）
        Object resolved = resolveVariable(expectedValue);
        String resolvedStr = resolved != null ? resolved.toString() : "";

        // 檢查是否是約束條件（僅當沒有被引號包裹時才檢查）
        // The cell as written decides, so a variable whose value holds "&" (such as a URL with a
        // query) is compared for equality.
        if (!isQuoted && expectedValue != null && expectedValue.contains("&")) {
            // 執行約束驗證
            evaluateConstraints(resolvedStr, actualValue, fieldName, entityName);
            // Null signals to the caller that validation is already complete and no further
            // equality check is needed.
            return null; // 約束已驗證，不需要再比較
        }

        // 時間比較：如果是數值型別的 epoch timestamp，進行時間比較（精確到秒）
        if (resolved instanceof Number && actualValue instanceof LocalDateTime) {
            // 先將 timestamp 轉換為 LocalDateTime
            LocalDateTime expectedDateTime = parseDateTime(resolved);
            LocalDateTime actualDateTime = (LocalDateTime) actualValue;

            // 在轉換為 LocalDateTime 後進行時間比較
            if (expectedDateTime != null) {
                if (!actualDateTime.truncatedTo(ChronoUnit.SECONDS).equals(expectedDateTime.truncatedTo(ChronoUnit.SECONDS))) {
                    throw new AssertionError(String.format(
                            "%s.%s 時間不匹配。\n  預期: %s (timestamp: %s)\n  實際: %s",
                            entityName, fieldName, expectedDateTime, resolved, actualDateTime));
                }
            }
            return null;
        }

        // 支援 LocalDate 日期比較（timestamp 轉為日期）
        if (resolved instanceof Number && actualValue instanceof LocalDate) {
            // Only the calendar date is compared; any time-of-day in the timestamp is discarded
            // after conversion to the system zone.
            LocalDate expectedDate = parseDate(resolved);
            LocalDate actualDate = (LocalDate) actualValue;

            if (expectedDate != null) {
                if (!actualDate.equals(expectedDate)) {
                    throw new AssertionError(String.format(
                            "%s.%s 日期不匹配。\n  預期: %s (timestamp: %s)\n  實際: %s",
                            entityName, fieldName, expectedDate, resolved, actualDate));
                }
            }
            return null;
        }

        // actualValue 為 Instant 時，以毫秒進行時間比較
        if (resolved instanceof Number && actualValue instanceof Instant) {
            long expectedMillis = ((Number) resolved).longValue();
            long actualMillis = ((Instant) actualValue).toEpochMilli();

            if (expectedMillis != actualMillis) {
                throw new AssertionError(String.format(
                        "%s.%s 時間不匹配。\n  預期: %s (timestamp)\n  實際: %s (timestamp: %s)",
                        entityName, fieldName, expectedMillis, actualValue, actualMillis));
            }
            return null;
        }

        // 數值比較：避免型別不一致導致的比較失敗（如 long vs int）
        if (resolved instanceof Number && actualValue instanceof Number) {
            // Comparing as double lets Integer 5 equal Long 5 and Double 5.0, which equals() on
            // mixed boxed types would reject.
            double expectedNum = ((Number) resolved).doubleValue();
            double actualNum = ((Number) actualValue).doubleValue();

            if (expectedNum != actualNum) {
                throw new AssertionError(String.format(
                        "%s.%s 數值不匹配。\n  預期: %s (%s)\n  實際: %s (%s)",
                        entityName, fieldName,
                        resolved, resolved.getClass().getSimpleName(),
                        actualValue, actualValue.getClass().getSimpleName()));
            }
            return null;
        }

        // 返回解析後的值供後續驗證
        return resolved;
    }

    /**
     * 判斷值是否被引號包裹
     * <p>
     * 支援單引號和雙引號包裹的值，表示使用者想要字面值，例如：
     * - "$uuid" → true（字面字串 "$uuid"）
     * - '$token' → true（字面字串 "$token"）
     * - $uuid → false（變數引用）
     * - '' → true（空字串）
     * - "" → true（空字串）
     *
     * @param value 輸入值
     * @return 如果被引號包裹返回 true，否則返回 false
     */
    private boolean isQuotedValue(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        // Surrounding whitespace is ignored, so ' "x" ' counts as quoted; a single character "
        // also counts, since it both starts and ends with a quote.
        String trimmed = value.trim();
        return (trimmed.startsWith("\"") && trimmed.endsWith("\"")) ||
                (trimmed.startsWith("'") && trimmed.endsWith("'"));
    }

    /**
     * 解析值，支援變數替換和 @time() 表達式。
     * <p>
     * 支援格式：
     * <ul>
     *   <li>變數替換：$variableName</li>
     *   <li>時間表達式：@time(now)、@time(now-1d)、@time(now+1M1d)、@time("2024-01-01")</li>
     * </ul>
     *
     * @param value 輸入值
     * @return 解析後的值（保留原始類型：Long、String 或其他類型）
     */
    private Object resolveValue(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        // Trimming happens before every prefix test, so leading spaces never hide @time( or $.
        value = value.trim();

        // 處理 @time(表達式) - 返回 ZonedDateTime
        if (value.startsWith("@time(") && value.endsWith(")")) {
            // 6 is the length of "@time(" (and of "@date("); the closing ")" is removed by length
            // - 1.
            String timeExpr = value.substring(6, value.length() - 1);
            // The @-expressions are checked before quote removal, so @time("2025-11-04") keeps its
            // inner quotes here and parseTimeExpression strips them.
            return parseTimeExpression(timeExpr);
        }

        // 處理 @date(表達式) - 返回 LocalDate
        if (value.startsWith("@date(") && value.endsWith(")")) {
            String dateExpr = value.substring(6, value.length() - 1);
            return parseDateExpression(dateExpr);
        }

        // 處理 @localtime(表達式) 或 @localTime(表達式)（兩種格式都支援）- 返回 LocalTime
        if (value.startsWith("@localtime(") && value.endsWith(")")) {
            // 11 is the length of "@localtime(" and of "@localTime(".
            String timeExpr = value.substring(11, value.length() - 1);
            return parseLocalTimeExpression(timeExpr);
        }

        if (value.startsWith("@localTime(") && value.endsWith(")")) {
            String timeExpr = value.substring(11, value.length() - 1);
            return parseLocalTimeExpression(timeExpr);
        }

        // 移除配對的雙引號或單引號
        boolean isQuoted = false;
        // A value that starts and ends with the same quote kind loses exactly one pair, so "\"\""
        // becomes the empty string and "'$x'" becomes the literal text $x.
        if (value.length() > 1 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            value = value.substring(1, value.length() - 1);
            isQuoted = true; // 引號包裹的值視為字面值，後續不解析變數
        }

        // 字串插值：處理 ${varName} 語法
        if (!isQuoted && value.contains("${")) {
            return interpolateString(value);
        }

        // 處理包含逗號的變數列表（如 case2,$drugId,caseCreator）
        if (!isQuoted && value.contains(",") && value.contains("$")) {
            String[] parts = value.split(",");
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                Object resolvedPart = resolveSingleVariable(part);
                if (i > 0) {
                    result.append(",");
                }
                result.append(resolvedPart != null ? resolvedPart.toString() : part);
            }
            return result.toString();
        }

        // 處理單個變數替換
        if (!isQuoted && value.startsWith("$")) {
            // A lone $name keeps the stored value's type, unlike the comma-list and interpolation
            // paths, which produce strings.
            return resolveSingleVariable(value);
        }

        return value;
    }

    /**
     * 解析單個變數。
     * <p>
     * 如果變數以 $ 開頭，則從 ScenarioContext 取值；$now 未設定時返回當前基準時間。
     * 如果變數不存在，則返回原始字串。
     *
     * @param value 輸入值
     * @return 變數值，或找不到時的原始字串
     */
    private Object resolveSingleVariable(String value) {
        if (value == null || !value.startsWith("$")) {
            return value;
        }

        String varName = value.substring(1);
        // 直接取得 ScenarioContext 中的值，使用 get 方法保留原始類型
        Object resolved = getScenarioContext().get(varName);

        // A stored value wins over the built-in $now fallback, although parseContextKeys keeps
        // "now" from being set through >contextKey.
        if (resolved != null) {
            return resolved;
        }

        // 處理特殊情況：$now 在未設定時返回當前時間
        if ("now".equals(varName)) {
            return getNow();
        }

        // 變數不存在時返回原始字串值而不是拋出異常
        return value;
    }

    /**
     * 解析日期表達式。
     * <p>
     * 支援格式：
     * <ul>
     *   <li>now - 當前日期</li>
     *   <li>2025/12/16 - 斜線分隔日期</li>
     *   <li>2025-12-16 - ISO 8601 日期格式</li>
     * </ul>
     *
     * @param expr 日期表達式
     * @return LocalDate 物件
     */
    private LocalDate parseDateExpression(String expr) {
        // 移除引號
        String cleaned = expr.replaceAll("^\"|\"$", "").trim();

        // 特殊的 "now" 關鍵字：返回當前日期
        if (cleaned.equals("now")) {
            return getNow().toLocalDate();
        }

        // 將斜線轉換為連字號以支援 ISO 8601 格式
        String normalized = cleaned.replace("/", "-");

        try {
            return LocalDate.parse(normalized);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    String.format("無法解析日期表達式: @date(\"%s\")。支援格式：ISO 8601 (2025-12-16)、斜線分隔 (2025/12/16)、或 now", cleaned),
                    e
            );
        }
    }

    /**
     * 解析時間表達式。
     * <p>
     * 支援格式：
     * <ul>
     *   <li>ISO 8601: @time(2025-11-04T08:00:00), @time("2025-11-04T08:00:00")</li>
     *   <li>相對時間: @time(now), @time(now-1h), @time(now+1M1d)</li>
     *   <li>日期: @time(2025-11-04), @time("2025-11-04")</li>
     * </ul>
     *
     * @param expr 時間表達式
     * @return ZonedDateTime 物件
     */
    private ZonedDateTime parseTimeExpression(String expr) {
        // 移除引號
        String cleaned = expr.replaceAll("^\"|\"$", "").trim();

        // 特殊的 "now" 關鍵字：返回當前時間
        if (cleaned.equals("now")) {
            return getNow();
        }

        // 處理相對時間表達式（以 now 開頭）
        if (cleaned.startsWith("now")) {
            // Any text starting with "now" other than "now" itself is treated as relative; text
            // after "now" that matches no unit is ignored, so "nowabc" yields $now unchanged.
            return parseRelativeTimeToZonedDateTime(cleaned);
        }

        // 嘗試解析為絕對時間表達式
        try {
            // 嘗試解析 ISO 日期時間格式（如 2025-11-04T08:00:00 或 2025-11-04T08:00:00+08:00）
            if (cleaned.contains("T")) {
                return parseISODateTimeToZonedDateTime(cleaned);
            }

            // 嘗試解析 ISO 日期格式（如 2025-11-04）
            LocalDate date = LocalDate.parse(cleaned);
            // 返回該日期的開始時間（00:00:00）在系統預設時區
            return date.atStartOfDay(ZoneId.systemDefault());

        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    String.format("無法解析時間表達式: @time(\"%s\")。支援格式：ISO 8601 (2025-11-04T08:00:00)、日期 (2025-11-04)、相對時間 (now, now-1d)", cleaned),
                    e
            );
        }
    }

    /**
     * 解析時間表達式（返回 LocalTime）。
     * <p>
     * 支援格式：
     * <ul>
     *   <li>HH:mm:ss (如 09:00:00)</li>
     *   <li>HH:mm:ss.SSSSSS (如 00:00:00.123456)</li>
     *   <li>now (當前時間)</li>
     * </ul>
     *
     * @param expr 時間表達式
     * @return LocalTime 物件
     */
    private LocalTime parseLocalTimeExpression(String expr) {
        // 移除引號
        String cleaned = expr.replaceAll("^\"|\"$", "").trim();

        // 特殊的 "now" 關鍵字：返回當前時間
        if (cleaned.equals("now")) {
            return getNow().toLocalTime();
        }

        // 嘗試解析為 LocalTime
        try {
            return LocalTime.parse(cleaned);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    String.format("無法解析 LocalTime 表達式: @localTime(\"%s\")。支援格式：HH:mm:ss (09:00:00)、HH:mm:ss.SSS (09:00:00.123)、或 now", cleaned),
                    e
            );
        }
    }

    /**
     * 解析 ISO 8601 日期時間字串為 ZonedDateTime。
     * <p>
     * ZonedDateTime 是有時區的時間型別。
     * <p>
     * 支援的格式：
     * <ul>
     *   <li>2025-11-04T08:00:00 (無時區，使用系統預設時區)</li>
     *   <li>2025-11-04T08:00:00+08:00 (有時區偏移)</li>
     *   <li>2025-11-04T08:00:00Z (UTC 時間)</li>
     * </ul>
     *
     * @param datetimeStr ISO 8601 格式日期時間字串
     * @return ZonedDateTime 物件
     */
    private ZonedDateTime parseISODateTimeToZonedDateTime(String datetimeStr) {
        try {
            // 檢查是否包含時區資訊（+08:00, -05:00, Z 等）
            if (datetimeStr.contains("+") || datetimeStr.contains("-") && datetimeStr.lastIndexOf("-") > 10 || datetimeStr.endsWith("Z")) {
                // 有時區資訊，使用 ZonedDateTime.parse
                return ZonedDateTime.parse(datetimeStr);
            } else {
                // 沒有時區資訊，解析為 LocalDateTime 後，轉換為 ZonedDateTime（使用系統預設時區）
                LocalDateTime localDateTime = LocalDateTime.parse(datetimeStr);
                // A value with no offset is taken as wall time in the JVM default zone.
                return localDateTime.atZone(ZoneId.systemDefault());
            }
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    String.format("無法解析 ISO 8601 日期時間: %s", datetimeStr),
                    e
            );
        }
    }

    /**
     * 解析相對時間表達式為 ZonedDateTime。
     * <p>
     * 支援格式：
     * <ul>
     *   <li>now - 當前時間</li>
     *   <li>now-Xd - 往前 X 天</li>
     *   <li>now+XM - 往後 X 個月</li>
     *   <li>now-XM-Yd - 往前 X 個月 Y 天</li>
     *   <li>now-Xh - 往前 X 小時</li>
     *   <li>now+Xm - 往後 X 分鐘</li>
     *   <li>now+Xs - 往後 X 秒</li>
     * </ul>
     *
     * @param expr 相對時間表達式
     * @return 解析後的 ZonedDateTime
     */
    private ZonedDateTime parseRelativeTimeToZonedDateTime(String expr) {
        ZonedDateTime now = getNow();

        if (expr.equals("now")) {
            return now;
        }

        // 移除 now 前綴
        String pattern = expr.substring(3);

        // Units apply in a fixed order (months, days, hours, minutes, seconds) whatever order they
        // are written in. The order matters at month ends: Jan 31 +1M +1d first clamps to Feb
        // 28/29, then adds the day.
        ZonedDateTime result = now;

        // 解析月份 (M)
        Pattern monthPattern = Pattern.compile("([+-]?\\d+)M");
        Matcher monthMatcher = monthPattern.matcher(pattern);
        // Repeated units add up, so "+1d+1d" moves two days.
        while (monthMatcher.find()) {
            int months = Integer.parseInt(monthMatcher.group(1));
            result = result.plusMonths(months);
        }

        // 解析天數 (d)
        Pattern dayPattern = Pattern.compile("([+-]?\\d+)d");
        Matcher dayMatcher = dayPattern.matcher(pattern);
        while (dayMatcher.find()) {
            int days = Integer.parseInt(dayMatcher.group(1));
            result = result.plusDays(days);
        }

        // 解析小時 (h)
        Pattern hourPattern = Pattern.compile("([+-]?\\d+)h");
        Matcher hourMatcher = hourPattern.matcher(pattern);
        while (hourMatcher.find()) {
            int hours = Integer.parseInt(hourMatcher.group(1));
            result = result.plusHours(hours);
        }

        // 解析分鐘 (m) - (?!M) 排除後面緊接 M 的情況
        Pattern minutePattern = Pattern.compile("([+-]?\\d+)m(?!M)");
        Matcher minuteMatcher = minutePattern.matcher(pattern);
        while (minuteMatcher.find()) {
            int minutes = Integer.parseInt(minuteMatcher.group(1));
            result = result.plusMinutes(minutes);
        }

        // 解析秒 (s)
        Pattern secondPattern = Pattern.compile("([+-]?\\d+)s");
        Matcher secondMatcher = secondPattern.matcher(pattern);
        while (secondMatcher.find()) {
            int seconds = Integer.parseInt(secondMatcher.group(1));
            result = result.plusSeconds(seconds);
        }

        return result;
    }

    /**
     * 字串插值：處理 ${varName} 語法。
     * <p>
     * 支援在字串中嵌入變數，例如：
     * <ul>
     *   <li>${reportStart} → "2026-02-22"</li>
     *   <li>本月一號(${reportStart}) → "本月一號(2026-02-22)"</li>
     *   <li>預計發藥時間(PRN@${prnTime}) → "預計發藥時間(PRN@09:00:00)"</li>
     * </ul>
     * <p>
     * 變數未定義時保留原始 ${...} 文字，不拋出例外。
     *
     * @param str 包含 ${...} 的字串
     * @return 插值後的字串
     */
    private String interpolateString(String str) {
        if (str == null || !str.contains("${")) {
            return str;
        }

        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            // Scanning resumes after each closing brace, so with x=1, "a${x}b${y}" becomes
            // "a1b${y}" when y is unset.
            int startIndex = str.indexOf("${", i);
            if (startIndex == -1) {
                // 沒有更多 ${ 標記，追加剩餘部分
                result.append(str.substring(i));
                break;
            }

            // 追加 ${ 之前的部分
            result.append(str.substring(i, startIndex));

            // 尋找配對的 }
            int endIndex = str.indexOf("}", startIndex + 2);
            if (endIndex == -1) {
                // 無配對的 }，保留剩餘部分
                result.append(str.substring(startIndex));
                break;
            }

            // 提取變數名稱
            String varName = str.substring(startIndex + 2, endIndex);
            if (varName.isEmpty()) {
                // 空變數名稱，保留原始 ${}
                result.append("${}");
            } else {
                // 從 ScenarioContext 取得變數值
                Object varValue = getScenarioContext().get(varName);
                // Undefined variables are left in place as text instead of raising an error, so a
                // missing value shows up as a literal ${name} in the comparison.
                if (varValue == null) {
                    // 變數未定義，保留原始 ${varName}
                    result.append("${").append(varName).append("}");
                } else {
                    // 追加變數值（轉為字串）
                    result.append(varValue.toString());
                }
            }

            i = endIndex + 1;
        }

        return result.toString();
    }

    /**
     * 解析字串值，支援變數替換和 @time() 表達式。
     * <p>
     * 確保返回字串型別，解析結果為 null 時返回空字串。
     *
     * @param value 輸入值
     * @return 解析後的字串值
     */
    private String resolveString(String value) {
        Object resolved = resolveValue(value);
        // Null becomes "" so that string constraints such as &contains never receive null.
        return resolved != null ? String.valueOf(resolved) : "";
    }

    /**
     * 解析並驗證約束字串（支援多個約束串連）。
     * <p>
     * 支援格式：
     * <ul>
     *   <li>單一約束：&isNotNull</li>
     *   <li>多個約束：&ge(0)&le(100)</li>
     *   <li>帶參數：&between(1,10)&isNum</li>
     * </ul>
     * <p>
     * 驗證失敗時拋出 AssertionError，包含清晰的錯誤訊息（Fail-Fast 原則）
     *
     * @param constraintString 約束字串
     * @param actualValue 實際要驗證的值
     * @param fieldName 欄位名稱（用於錯誤訊息）
     * @param entityName 實體名稱（用於錯誤訊息）
     * @return true 驗證成功
     * @throws AssertionError 驗證失敗時拋出
     */
    public boolean evaluateConstraints(String constraintString, Object actualValue, String fieldName, String entityName) {
        if (constraintString == null || constraintString.trim().isEmpty()) {
            return true;
        }

        // 解析所有約束（支援 &constraint1&constraint2 格式）
        List<Constraint> constraints = parseConstraints(constraintString);

        // 逐一驗證約束（Fail-Fast）
        for (Constraint constraint : constraints) {
            // Constraints run left to right and stop at the first failure, so only the first
            // failed constraint is reported.
            if (!evaluateConstraint(constraint, actualValue)) {
                // 驗證失敗，拋出 AssertionError
                String constraintDesc = constraint.getParams() != null
                        ? String.format("&%s(%s)", constraint.getName(), constraint.getParams())
                        : String.format("&%s", constraint.getName());
                // The two-argument overload passes null names, which produces the "未知欄位" label.
                String jsonPath = (entityName != null && fieldName != null) ?
                        String.format("%s.%s", entityName, fieldName) : "未知欄位";
                throw new AssertionError(
                    String.format("JSON Path '%s' 的約束條件 '%s' 驗證失敗。\n  預期: %s\n  實際: %s",
                            jsonPath, constraintDesc, constraintDesc, actualValue));
            }
        }

        return true;
    }

    /**
     * 解析並驗證約束字串（簡化版，不帶欄位資訊）。
     * <p>
     * 此方法不包含欄位資訊，錯誤訊息會較簡潔。
     *
     * @param constraintString 約束字串
     * @param actualValue 實際要驗證的值
     * @return true 驗證成功
     * @throws AssertionError 驗證失敗時拋出
     */
    public boolean evaluateConstraints(String constraintString, Object actualValue) {
        return evaluateConstraints(constraintString, actualValue, null, null);
    }

    /**
     * 解析約束字串，提取所有約束。
     * <p>
     * 支援格式：
     * <ul>
     *   <li>單一約束：&isNotNull → [Constraint("isNotNull", null)]</li>
     *   <li>有參數約束：&between(1,10) → [Constraint("between", "1,10")]</li>
     *   <li>多約束串連：&ge(0)&le(100) → [Constraint("ge", "0"), Constraint("le", "100")]</li>
     * </ul>
     *
     * @param constraintString 約束字串
     * @return 約束列表
     */
    private List<Constraint> parseConstraints(String constraintString) {
        List<Constraint> constraints = new ArrayList<>();
        int i = 0;

        // Text before the first "&" and between constraints is skipped, so "x&isNum" parses the
        // same as "&isNum".
        while (i < constraintString.length()) {
            // 尋找約束開始符號 &
            int ampIndex = constraintString.indexOf('&', i);
            if (ampIndex == -1) {
                break;
            }

            // 提取約束名稱
            int nameEnd = ampIndex + 1;
            // A name is letters, digits and underscores; "&" followed by anything else gives an
            // empty name, which evaluateConstraint rejects as unknown.
            while (nameEnd < constraintString.length() &&
                   (Character.isLetterOrDigit(constraintString.charAt(nameEnd)) ||
                    constraintString.charAt(nameEnd) == '_')) {
                nameEnd++;
            }
            String constraintName = constraintString.substring(ampIndex + 1, nameEnd);

            // 檢查是否有參數 ( 參數 )
            String params = null;
            // Parameters must follow the name directly; "&eq (1)" reads as a constraint "eq" with
            // no params, and the "(1)" is then skipped.
            if (nameEnd < constraintString.length() && constraintString.charAt(nameEnd) == '(') {
                // 找到配對的右括號（支援巢狀和引號）
                int openParen = nameEnd;
                int closeParen = findMatchingCloseParen(constraintString, openParen);

                // With no matching ")", params stay null and scanning resumes after the "(", so
                // the rest of the text is searched for further "&" constraints.
                if (closeParen != -1) {
                    params = constraintString.substring(openParen + 1, closeParen);
                    i = closeParen + 1;
                } else {
                    // 找不到配對的右括號，視為無參數並跳過左括號
                    i = nameEnd + 1;
                }
            } else {
                i = nameEnd;
            }

            // Duplicates are kept and each one is evaluated, so "&ge(1)&ge(2)" checks both.
            constraints.add(new Constraint(constraintName, params));

            // 跳過空白
            while (i < constraintString.length() && Character.isWhitespace(constraintString.charAt(i))) {
                i++;
            }
        }

        return constraints;
    }

    /**
     * 尋找配對的右括號（處理引號內的括號）。
     *
     * @param str 字串
     * @param openParenIndex 左括號索引
     * @return 右括號索引，找不到返回 -1
     */
    private int findMatchingCloseParen(String str, int openParenIndex) {
        if (openParenIndex >= str.length() || str.charAt(openParenIndex) != '(') {
            return -1;
        }

        // Scanning starts on the opening "(" itself, so depth becomes 1 right away and the
        // matching ")" is the one that returns depth to 0. In "&oneOf(a,(b))&isStr" the outer ")"
        // is found, not the inner one.
        int depth = 0;
        boolean inString = false;
        char stringChar = 0;

        for (int i = openParenIndex; i < str.length(); i++) {
            char c = str.charAt(i);

            // 處理字串
            if ((c == '"' || c == '\'') && (i == 0 || str.charAt(i-1) != '\\')) {
                if (!inString) {
                    inString = true;
                    stringChar = c;
                } else if (c == stringChar) {
                    inString = false;
                }
            }

            if (!inString) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * 驗證單一約束。
     *
     * @param constraint 約束
     * @param actualValue 實際值
     * @return true 驗證成功
     */
    private boolean evaluateConstraint(Constraint constraint, Object actualValue) {
        String name = constraint.getName();
        String params = constraint.getParams();

        // Only IllegalArgumentException, including NumberFormatException from integer parsing, is
        // turned into AssertionError; a DateTimeParseException from &timeRange is not an
        // IllegalArgumentException and propagates as is.
        try {
            switch (name) {
                // ========== 比較約束 ==========
                case "eq": return evaluateEq(actualValue, params);
                case "ne": return evaluateNe(actualValue, params);
                case "gt": return evaluateGt(actualValue, params);
                case "lt": return evaluateLt(actualValue, params);
                case "ge": return evaluateGe(actualValue, params);
                case "le": return evaluateLe(actualValue, params);

                // ========== 型別約束 ==========
                case "isNum": return actualValue instanceof Number;
                case "isStr": return actualValue instanceof String;
                case "isBool": return actualValue instanceof Boolean;
                case "isNull": return actualValue == null;
                case "isNotNull": return actualValue != null;
                // Undefined and null are the same here, since both arrive as a null actualValue.
                case "isUndef": return actualValue == null;
                case "isDef": return actualValue != null;

                // ========== 字串約束 ==========
                case "contains": return evaluateContains(actualValue, params);
                case "startsWith": return evaluateStartsWith(actualValue, params);
                case "endsWith": return evaluateEndsWith(actualValue, params);
                case "matches": return evaluateMatches(actualValue, params);
                case "length": return evaluateLength(actualValue, params);

                // ========== 集合/陣列約束 ==========
                case "hasItem": return evaluateHasItem(actualValue, params);
                case "hasNoItem": return evaluateHasNoItem(actualValue, params);
                case "size": return evaluateSize(actualValue, params);
                case "isEmpty": return evaluateIsEmpty(actualValue);
                case "isNotEmpty": return evaluateIsNotEmpty(actualValue);

                // ========== 物件約束 ==========
                case "exists": return actualValue != null;
                case "notExists": return actualValue == null;
                case "hasField": return evaluateHasField(actualValue, params);
                case "noField": return !evaluateHasField(actualValue, params);

                // ========== 業務規則約束 ==========
                case "between": return evaluateBetween(actualValue, params);
                case "notBetween": return !evaluateBetween(actualValue, params);
                case "oneOf": return evaluateOneOf(actualValue, params);
                case "noneOf": return !evaluateOneOf(actualValue, params);

                // ========== 時間約束 ==========
                case "before": return evaluateBefore(actualValue, params);
                case "after": return evaluateAfter(actualValue, params);
                case "sameDay": return evaluateSameDay(actualValue, params);
                case "sameTime": return evaluateSameTime(actualValue, params);
                case "timeRange": return evaluateTimeRange(actualValue, params);
                case "withinDays": return evaluateWithinDays(actualValue, params);

                default:
                    throw new IllegalArgumentException("未知的約束條件: &" + name);
            }
        } catch (IllegalArgumentException e) {
            // 將 IllegalArgumentException 轉為 AssertionError 拋出
            throw new AssertionError(
                String.format("評估約束條件 '&%s(%s)' 時發生錯誤: %s",
                        name, params != null ? params : "", e.getMessage()), e);
        }
    }

    // ==================== 比較約束實作 ====================

    private boolean evaluateEq(Object actualValue, String params) {
        // An absent params value resolves to null, so "&eq" without parentheses passes only for a
        // null actual value.
        Object expectedValue = resolveValue(params);
        // The string fallback lets Long 5 equal "5", and also makes null equal the text "null".
        return Objects.equals(actualValue, expectedValue) ||
               Objects.equals(String.valueOf(actualValue), String.valueOf(expectedValue));
    }

    private boolean evaluateNe(Object actualValue, String params) {
        return !evaluateEq(actualValue, params);
    }

    private boolean evaluateGt(Object actualValue, String params) {
        double actual = toDouble(actualValue);
        double expected = toDouble(resolveValue(params));
        return actual > expected;
    }

    private boolean evaluateLt(Object actualValue, String params) {
        double actual = toDouble(actualValue);
        double expected = toDouble(resolveValue(params));
        return actual < expected;
    }

    private boolean evaluateGe(Object actualValue, String params) {
        double actual = toDouble(actualValue);
        double expected = toDouble(resolveValue(params));
        return actual >= expected;
    }

    private boolean evaluateLe(Object actualValue, String params) {
        double actual = toDouble(actualValue);
        double expected = toDouble(resolveValue(params));
        return actual <= expected;
    }

    // ==================== 字串約束實作 ====================

    private boolean evaluateContains(Object actualValue, String params) {
        if (!(actualValue instanceof String)) return false;
        String substring = resolveString(params);
        return ((String) actualValue).contains(substring);
    }

    private boolean evaluateStartsWith(Object actualValue, String params) {
        if (!(actualValue instanceof String)) return false;
        String prefix = resolveString(params);
        return ((String) actualValue).startsWith(prefix);
    }

    private boolean evaluateEndsWith(Object actualValue, String params) {
        if (!(actualValue instanceof String)) return false;
        String suffix = resolveString(params);
        return ((String) actualValue).endsWith(suffix);
    }

    private boolean evaluateMatches(Object actualValue, String params) {
        if (!(actualValue instanceof String)) return false;
        String regex = resolveString(params);
        // Pattern.matches requires the whole string to match, not a substring.
        return Pattern.matches(regex, (String) actualValue);
    }

    private boolean evaluateLength(Object actualValue, String params) {
        if (!(actualValue instanceof String)) return false;

        // Bounds are inclusive and taken literally, without variable resolution: "&length(3,5)"
        // accepts lengths 3, 4 and 5.
        String[] parts = params.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("&length 需要兩個參數: min,max");
        }

        int min = Integer.parseInt(parts[0].trim());
        int max = Integer.parseInt(parts[1].trim());
        int length = ((String) actualValue).length();
        return length >= min && length <= max;
    }

    // ==================== 集合/陣列約束實作 ====================

    /**
     * 嘗試將 JSON 陣列字串解析為 List
     * <p>
     * 陣列型別欄位可能是 JSON 字串格式（如：["a","b","c"]），
     * 此方法會將其解析為 List。
     *
     * @param value 實際值
     * @return 如果是可解析的 JSON 陣列字串返回 List<?>，否則返回 null
     */
    private List<?> tryParseJsonArray(Object value) {
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.startsWith("[") && str.endsWith("]")) {
                try {
                    // Any JSON array parses to a List of Jackson's default types (String, Integer,
                    // Long, Double, Map, List), so hasItem compares against those types.
                    return JSON_MAPPER.readValue(str, List.class);
                } catch (JsonProcessingException e) {
                    // JSON 解析失敗，返回 null
                    return null;
                }
            }
        }
        return null;
    }

    /** 靜態 ObjectMapper 實例 */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private boolean evaluateHasItem(Object actualValue, String params) {
        if (actualValue == null) {
            return false;
        }

        // 解析期望值（可以是固定值如「c」或變數引用如「$tag」）
        Object item = resolveValue(params);

        // 處理 Collection（List、Set 等）
        if (actualValue instanceof Collection) {
            // Collection.contains uses equals(), so the resolved String "1" does not match an
            // Integer 1 element; there is no string fallback as in &eq.
            return ((Collection<?>) actualValue).contains(item);
        }

        // 處理陣列（String[]、Integer[] 等）
        if (actualValue.getClass().isArray()) {
            // This cast works only for object arrays; a primitive array such as int[] throws
            // ClassCastException, which is not converted to an AssertionError.
            Object[] array = (Object[]) actualValue;
            return Arrays.asList(array).contains(item);
        }

        // 處理 JSON 字串格式（如 ["pending","done"]）
        List<?> jsonArray = tryParseJsonArray(actualValue);
        if (jsonArray != null) {
            return jsonArray.contains(item);
        }

        return false;
    }

    private boolean evaluateHasNoItem(Object actualValue, String params) {
        return !evaluateHasItem(actualValue, params);
    }

    private boolean evaluateSize(Object actualValue, String params) {
        if (actualValue == null) {
            return false;
        }

        // The expected size may be a variable; text that is not an integer raises
        // NumberFormatException, reported as an AssertionError.
        int expectedSize = Integer.parseInt(resolveString(params));
        int actualSize;

        // 處理 Collection
        if (actualValue instanceof Collection) {
            actualSize = ((Collection<?>) actualValue).size();
        }
        // 處理陣列
        else if (actualValue.getClass().isArray()) {
            actualSize = Array.getLength(actualValue);
        }
        // 處理 JSON 字串格式
        else if (actualValue instanceof String) {
            List<?> jsonArray = tryParseJsonArray(actualValue);
            if (jsonArray != null) {
                actualSize = jsonArray.size();
            } else {
                // 如果不是 JSON 陣列，按字串長度處理
                actualSize = ((String) actualValue).length();
            }
        } else {
            return false;
        }

        return actualSize == expectedSize;
    }

    private boolean evaluateIsEmpty(Object actualValue) {
        if (actualValue == null) {
            // Null counts as empty, so &isNotEmpty fails on null.
            return true;
        }

        // 處理 Collection
        if (actualValue instanceof Collection) {
            return ((Collection<?>) actualValue).isEmpty();
        }

        // 處理陣列
        if (actualValue.getClass().isArray()) {
            return Array.getLength(actualValue) == 0;
        }

        // 處理字串（包含 JSON 字串格式）
        if (actualValue instanceof String) {
            // 先嘗試作為 JSON 陣列解析
            List<?> jsonArray = tryParseJsonArray(actualValue);
            if (jsonArray != null) {
                return jsonArray.isEmpty();
            }
            // 否則按普通字串處理
            return ((String) actualValue).isEmpty();
        }

        // Numbers, maps and other objects are never empty, so &isEmpty fails on an empty Map.
        return false;
    }

    private boolean evaluateIsNotEmpty(Object actualValue) {
        return !evaluateIsEmpty(actualValue);
    }

    // ==================== 物件約束實作 ====================

    private boolean evaluateHasField(Object actualValue, String params) {
        if (actualValue == null) {
            return false;
        }

        String fieldName = resolveString(params);

        // 檢查 Map
        if (actualValue instanceof Map) {
            return ((Map<?, ?>) actualValue).containsKey(fieldName);
        }

        // 檢查 Java 物件（使用反射）
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones.
            Field field = actualValue.getClass().getDeclaredField(fieldName);
            return field != null;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    // ==================== 業務規則約束實作 ====================

    private boolean evaluateBetween(Object actualValue, String params) {
        // Params are split on "," before variables are resolved, so a variable whose value
        // contains a comma still counts as one bound. Both bounds are inclusive.
        String[] parts = params.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("&between 需要兩個參數: min,max");
        }

        double actual = toDouble(actualValue);
        double min = toDouble(resolveValue(parts[0].trim()));
        double max = toDouble(resolveValue(parts[1].trim()));
        return actual >= min && actual <= max;
    }

    private boolean evaluateOneOf(Object actualValue, String params) {
        // Each option is trimmed and resolved; matching falls back to string form, so Integer 2
        // matches the option "2".
        String[] parts = params.split(",");
        for (String part : parts) {
            Object expected = resolveValue(part.trim());
            if (Objects.equals(actualValue, expected) ||
                Objects.equals(String.valueOf(actualValue), String.valueOf(expected))) {
                return true;
            }
        }
        return false;
    }

    // ==================== 時間約束實作 ====================

    private boolean evaluateBefore(Object actualValue, String params) {
        LocalDateTime actual = convertToLocalDateTime(actualValue);
        LocalDateTime expected = parseDateTime(resolveValue(params));
        return actual != null && expected != null && actual.isBefore(expected);
    }

    private boolean evaluateAfter(Object actualValue, String params) {
        LocalDateTime actual = convertToLocalDateTime(actualValue);
        LocalDateTime expected = parseDateTime(resolveValue(params));
        return actual != null && expected != null && actual.isAfter(expected);
    }

    private boolean evaluateSameDay(Object actualValue, String params) {
        LocalDateTime actualDateTime = convertToLocalDateTime(actualValue);
        if (actualDateTime == null) return false;

        LocalDate actual = actualDateTime.toLocalDate();
        String expectedStr = resolveString(params);

        LocalDate expected;
        // "today" uses the system clock, not $now, so it ignores setNow.
        if ("today".equalsIgnoreCase(expectedStr)) {
            expected = LocalDate.now();
        } else {
            expected = parseDate(expectedStr);
        }

        return actual != null && expected != null && actual.equals(expected);
    }

    private boolean evaluateWithinDays(Object actualValue, String params) {
        LocalDateTime actual = convertToLocalDateTime(actualValue);
        if (actual == null) return false;

        int days = Integer.parseInt(resolveString(params));
        // The window is measured against the system clock, not $now, in whole days either way:
        // ChronoUnit truncates, so 3 days 23 hours counts as 3.
        LocalDateTime now = LocalDateTime.now();
        long diffDays = ChronoUnit.DAYS.between(actual, now);
        return Math.abs(diffDays) <= days;
    }

    private boolean evaluateSameTime(Object actualValue, String params) {
        LocalDateTime actual = convertToLocalDateTime(actualValue);
        LocalDateTime expected = parseDateTime(resolveValue(params));
        if (actual != null && expected != null) {
            return actual.truncatedTo(ChronoUnit.SECONDS)
                         .equals(expected.truncatedTo(ChronoUnit.SECONDS));
        }
        return false;
    }

    private boolean evaluateTimeRange(Object actualValue, String params) {
        LocalDateTime actual = convertToLocalDateTime(actualValue);
        if (actual == null) {
            return false;
        }

        String[] parts = params.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("&timeRange 需要兩個參數: start,end");
        }

        LocalTime actualTime = actual.toLocalTime();
        // Start and end are inclusive; a start later than the end, for an overnight window, never
        // matches.
        LocalTime startTime = LocalTime.parse(resolveString(parts[0].trim()));
        LocalTime endTime = LocalTime.parse(resolveString(parts[1].trim()));
        return !actualTime.isBefore(startTime) && !actualTime.isAfter(endTime);
    }

    // ==================== 工具方法 ====================

    /**
     * 比較兩個值是否相等，支援類型轉換。
     * <p>
     * 這個方法用於多步驟流程中比較兩個不同步驟的實際值，
     * 處理類型不一致的情況（如 Long vs String）。
     * <p>
     * 比較策略：
     * <ol>
     *   <li>如果其中一個是 null，只有兩者都是 null 才相等</li>
     *   <li>支援變數解析（如果 expected 是字串）</li>
     *   <li>BigDecimal、日期時間與布林值有特殊比較規則</li>
     *   <li>如果類型不同，將兩者轉換為字串比較（處理 Long vs String）</li>
     *   <li>最後使用 Objects.equals 比較</li>
     * </ol>
     *
     * @param expected 預期值（可能是變數引用、固定值或任何類型）
     * @param actual   實際值（通常是從前一個 step 儲存的值）
     * @return 是否相等
     */
    @Override
    public boolean valuesEqual(Object expected, Object actual) {
        // 兩者都是 null
        if (expected == null) {
            return actual == null;
        }
        // expected 非 null 但 actual 是 null
        if (actual == null) {
            return false;
        }

        // 如果 expected 是字串，嘗試解析可能的變數或表達式
        Object resolved = expected instanceof String
                ? resolveValue((String) expected)
                : expected;

        // 解析後的值為 null
        if (resolved == null) {
            // Reached only when resolution yields null, which requires a non-string expected value
            // to be null, already handled above.
            return false;
        }

        // 正規化類型（LocalDateTime vs Timestamp 統一轉為 LocalDateTime）
        Object normalizedExpected = normalizeValue(resolved);
        Object normalizedActual = normalizeValue(actual);

        // BigDecimal 特殊處理：使用 compareTo 忽略精度差異（9.0 == 9.00）
        if (normalizedExpected instanceof BigDecimal expectedBD && normalizedActual instanceof BigDecimal actualBD) {
            return expectedBD.compareTo(actualBD) == 0;
        }

        // LocalDateTime 特殊比較：忽略秒以下的精度
        if (normalizedExpected instanceof LocalDateTime expectedDT && normalizedActual instanceof LocalDateTime actualDT) {
            return expectedDT.truncatedTo(ChronoUnit.SECONDS).equals(
                    actualDT.truncatedTo(ChronoUnit.SECONDS));
        }

        // Instant 比較：忽略秒以下的精度
        if (normalizedExpected instanceof Instant expectedInstant && normalizedActual instanceof Instant actualInstant) {
            return expectedInstant.truncatedTo(ChronoUnit.SECONDS).equals(
                    actualInstant.truncatedTo(ChronoUnit.SECONDS));
        }

        // 字串與 LocalDateTime 比較：嘗試將字串解析為 LocalDateTime 再比較
        if (normalizedExpected instanceof String expectedStr && normalizedActual instanceof LocalDateTime actualDT) {
            LocalDateTime parsedDT = parseDateTime(expectedStr);
            if (parsedDT != null) {
                return parsedDT.truncatedTo(ChronoUnit.SECONDS).equals(
                        actualDT.truncatedTo(ChronoUnit.SECONDS));
            }
        }

        // 字串與 LocalDate 比較：嘗試將字串解析為 LocalDate 再比較
        if (normalizedExpected instanceof String expectedStr && normalizedActual instanceof LocalDate actualDate) {
            LocalDate parsedDate = parseDate(expectedStr);
            if (parsedDate != null) {
                return parsedDate.equals(actualDate);
            }
        }

        // 字串與 LocalTime 比較：解析字串後再比較（"10:30:00" 等於 10:30）
        if (normalizedExpected instanceof String expectedStr && normalizedActual instanceof LocalTime actualTime) {
            try {
                return LocalTime.parse(expectedStr.trim()).equals(actualTime);
            } catch (DateTimeParseException e) {
                // 非時間字串，繼續以下比較
            }
        }

        // 布林與數字比較：處理 0/1 與 true/false 之間的轉換
        if (normalizedActual instanceof Boolean actualBool) {
            String expectedStr = String.valueOf(normalizedExpected);
            if ("0".equals(expectedStr) || "1".equals(expectedStr)) {
                return actualBool == "1".equals(expectedStr);
            }
            // 以字串形式比較布林值
            return String.valueOf(actualBool).equals(expectedStr);
        }

        // 處理類型不一致的情況（如 Long vs String）
        if (normalizedExpected != null && normalizedActual != null &&
            !normalizedExpected.getClass().equals(normalizedActual.getClass())) {
            // 類型不同時，轉換為字串比較
            return String.valueOf(normalizedExpected).equals(String.valueOf(normalizedActual));
        }

        // 最終使用 equals 比較
        return Objects.equals(normalizedExpected, normalizedActual);
    }

    /**
     * 正規化值類型，統一不同資料庫型別為標準 Java 型別。
     * <ul>
     *   <li>Timestamp → LocalDateTime</li>
     *   <li>java.sql.Date → java.time.LocalDate</li>
     *   <li>java.sql.Time → java.time.LocalTime</li>
     * </ul>
     *
     * @param value 原始值
     * @return 正規化後的值
     */
    private Object normalizeValue(Object value) {
        if (value instanceof Timestamp ts) {
            return ts.toLocalDateTime();
        }
        if (value instanceof Date d) {
            return d.toLocalDate();
        }
        if (value instanceof Time t) {
            return t.toLocalTime();
        }
        // ZonedDateTime 也轉為 LocalDateTime 方便比較
        if (value instanceof ZonedDateTime zdt) {
            // The local fields are taken as-is, without converting to the system zone, unlike
            // convertToLocalDateTime.
            return zdt.toLocalDateTime();
        }
        return value;
    }

    /**
     * 將各種時間類型轉換為 LocalDateTime。
     *
     * <p>支援的輸入類型：
     * <ul>
     *   <li>Timestamp - 轉換為 LocalDateTime</li>
     *   <li>Date - 轉換為當天零點的 LocalDateTime</li>
     *   <li>Instant - 轉換為系統時區的 LocalDateTime</li>
     *   <li>ZonedDateTime - 轉換為系統時區的 LocalDateTime</li>
     *   <li>String - 嘗試解析為 Instant、LocalDateTime 或 LocalDate，皆失敗時拋出 IllegalArgumentException</li>
     *   <li>Number（毫秒時間戳） - 轉換為 Instant 再轉為 LocalDateTime</li>
     *   <li>LocalDateTime/LocalDate - 直接使用</li>
     * </ul>
     *
     * @param value 需要轉換的時間對象（可以是任何支援的類型）
     * @return 轉換後的 LocalDateTime，若類型不支援則返回 null
     */
    private LocalDateTime convertToLocalDateTime(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime();
        } else if (value instanceof Date) {
            // java.sql.Timestamp is checked first because it extends java.util.Date, not
            // java.sql.Date; only a java.sql.Date becomes midnight here.
            return ((Date) value).toLocalDate().atStartOfDay();
        } else if (value instanceof Instant) {
            return LocalDateTime.ofInstant((Instant) value, ZoneId.systemDefault());
        } else if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } else if (value instanceof String) {
            String strValue = (String) value;
            try {
                // 嘗試解析 ISO 8601 格式
                Instant instant = Instant.parse(strValue);
                return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            } catch (Exception e) {
                try {
                    // 嘗試解析為 LocalDateTime
                    return LocalDateTime.parse(strValue);
                } catch (Exception e2) {
                    try {
                        // 嘗試解析為 LocalDate
                        return LocalDate.parse(strValue).atStartOfDay();
                    } catch (Exception e3) {
                        throw new IllegalArgumentException(
                            "無法將字串轉換為日期時間: " + strValue +
                            ". 支援的格式: ISO Instant (yyyy-MM-ddTHH:mm:ssZ), " +
                            "ISO LocalDateTime (yyyy-MM-ddTHH:mm:ss) 或 ISO LocalDate (yyyy-MM-dd)");
                    }
                }
            }
        } else if (value instanceof Number) {
            // Numbers are epoch milliseconds; a value in seconds such as 1700000000 lands in
            // January 1970.
            long millis = ((Number) value).longValue();
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        } else if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        } else if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }

        // Types not listed return null, which makes every time constraint fail instead of
        // throwing.
        return null;
    }

    private double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // 支援時間戳比較 - 將時間物件轉換為毫秒時間戳
        if (value instanceof Instant) {
            // Time values become epoch milliseconds so &gt, &lt and &between can order them
            // against numeric timestamps.
            return ((Instant) value).toEpochMilli();
        }
        if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).toInstant().toEpochMilli();
        }
        // LocalDateTime 統一使用系統預設時區轉換
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        // LocalDate 以當天零點轉換
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        try {
            // Strings such as "3.5" or " 7 " parse; null becomes the text "null" and throws.
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("無法將值轉換為數字: " + value);
        }
    }

    /**
     * 解析日期時間值為 LocalDateTime。
     * <p>
     * 支援的格式：
     * <ul>
     *   <li>LocalDateTime：直接使用</li>
     *   <li>ISO 8601 日期時間格式，如 2025-11-19T13:28:07.631（無時區）</li>
     *   <li>ISO 8601 帶時區格式，如 2025-11-19T13:28:07.631Z 或 2025-11-19T13:28:07.631+08:00（解析後轉換為系統時區）</li>
     *   <li>ISO 8601 日期，如 2025-11-19（自動轉換為當天零點）</li>
     *   <li>自訂格式：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd'T'HH:mm:ss</li>
     *   <li>系統時間戳（毫秒）：1763569787631</li>
     * </ul>
     *
     * @param value 日期時間值（可以是時間物件、數字或各種格式的字串）
     * @return 解析後的 LocalDateTime，解析失敗時返回 null
     */
    private LocalDateTime parseDateTime(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Instant) {
            // Instant
            return LocalDateTime.ofInstant((Instant) value, ZoneId.systemDefault());
        } else if (value instanceof ZonedDateTime) {
            // ZonedDateTime
            return ((ZonedDateTime) value).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } else if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        } else if (value instanceof Number) {
            // 系統時間戳（毫秒）
            long millis = ((Number) value).longValue();
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        } else {
            String str = String.valueOf(value);

            // 只有在明確包含時區標記時才嘗試 Instant/ZonedDateTime 解析
            // - 包含 Z 結尾（UTC）
            // - 包含 + 號（正時區偏移，如 +08:00）
            // - 包含 T 且最後一個 - 在位置 > 10（負時區偏移，如 T21:45:39-05:00）
            //   位置 > 10 用來排除日期部分的 -（"2025-12-16" 中的 - 位於索引 4 與 7）
            boolean hasTimezone = str.endsWith("Z") ||
                                  str.contains("+") ||
                                  (str.contains("T") && str.lastIndexOf("-") > 10);

            if (hasTimezone) {
                try {
                    // 嘗試解析 ISO 8601 帶時區格式（如帶有 Z 或 +08:00）
                    ZonedDateTime zonedDateTime = ZonedDateTime.parse(str);
                    return zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
                } catch (Exception e) {
                    try {
                        // 嘗試解析為 Instant
                        Instant instant = Instant.parse(str);
                        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                    } catch (Exception e2) {
                        // 繼續嘗試其他格式
                    }
                }
            }

            // 定義可能的格式
            DateTimeFormatter dateOnlyFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // Formatters are tried in order, and the first success wins; date-only text ends up at
            // midnight.
            DateTimeFormatter[] formatters = {
                    DateTimeFormatter.ISO_LOCAL_DATE_TIME,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
                    dateOnlyFormatter
            };

            for (DateTimeFormatter formatter : formatters) {
                try {
                    if (formatter == dateOnlyFormatter) {
                        return LocalDate.parse(str, formatter).atStartOfDay();
                    } else {
                        return LocalDateTime.parse(str, formatter);
                    }
                } catch (Exception e) {
                    // 繼續嘗試下一個格式
                }
            }

            // Null means unparseable; the callers treat it as "skip the check" in
            // resolveAndValidate and as "fail" in the time constraints.
            return null;
        }
    }

    /**
     * 解析日期值為 LocalDate。
     * 支援時間物件、毫秒時間戳數字與 yyyy-MM-dd 字串。
     *
     * @param value 日期值
     * @return LocalDate 物件，若解析失敗則返回 null
     */
    private LocalDate parseDate(Object value) {
        if (value == null) {
            return null;
        }

        // 直接處理 Instant（時間戳）
        if (value instanceof Instant) {
            return ((Instant) value).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        // 處理 ZonedDateTime
        if (value instanceof ZonedDateTime) {
            // Keeps the zone's own date without converting to the system zone, so near midnight
            // this can differ from parseDateTime for the same value.
            return ((ZonedDateTime) value).toLocalDate();
        }
        // 處理 LocalDate
        if (value instanceof LocalDate) {
            return (LocalDate) value;
        }
        // 處理 LocalDateTime
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalDate();
        }
        // 處理時間戳數字
        if (value instanceof Number) {
            long millis = ((Number) value).longValue();
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toLocalDate();
        }

        // 字串處理
        String str = String.valueOf(value);
        // Both formatters accept the same yyyy-MM-dd form, so a string with a time part returns
        // null rather than its date.
        DateTimeFormatter[] formatters = {
                DateTimeFormatter.ISO_LOCAL_DATE,
                DateTimeFormatter.ofPattern("yyyy-MM-dd")
        };
        for (DateTimeFormatter formatter : formatters) {
            try {
                return LocalDate.parse(str, formatter);
            } catch (Exception ignored) {}
        }
        return null;
    }

    // ==================== 內部資料類別 ====================

    private static class Constraint {
        /**
         * Params hold the raw text between the parentheses, or null when there were none; "()"
         * gives the empty string.
         */
        private final String name;
        private final String params;

        public Constraint(String name, String params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public String getParams() {
            return params;
        }
    }

    /**
     * 欄位資訊類別，包含解析出的前綴與欄位名稱。
     * <p>
     * 用於 {@link #parseColumnPrefix(String)} 方法的回傳值。
     *
     * @see #parseColumnPrefix(String)
     */
    public static class ColumnInfo {
        /** 提示標記前綴 (如 "P", "Q", "H", "B")，無前綴時為空字串 */
        public final String prefix;
        /** 實際欄位名稱 (已去除前綴) */
        public final String name;

        /**
         * 建構欄位資訊。
         *
         * @param prefix 提示標記前綴
         * @param name 實際欄位名稱
         */
        public ColumnInfo(String prefix, String name) {
            // Nulls become empty strings so callers can test prefix.isEmpty() without a null
            // check.
            this.prefix = prefix != null ? prefix : "";
            this.name = name != null ? name : "";
        }
    }

    /**
     * 解析欄位標頭，識別並移除提示標記前綴。
     * <p>
     * 支援的提示標記：
     * <ul>
     *   <li>P: 參數 (Parameter) - 查詢參數、路徑參數</li>
     *   <li>Q: 查詢 (Query) - SQL WHERE、API Query</li>
     *   <li>H: 標頭 (Header) - HTTP Headers</li>
     *   <li>B: 主體 (Body) - 請求主體</li>
     * </ul>
     * <p>
     * 格式: {@code <prefix>:<name>}，例如 {@code P:email}。
     * <p>
     * 若無提示標記或不使用冒號，回傳空前綴與原始標頭值。
     *
     * @param columnHeader 欄位標頭原始值
     * @return ColumnInfo 包含前綴與實際欄位名稱
     */
    public ColumnInfo parseColumnPrefix(final String columnHeader) {
        if (columnHeader == null || columnHeader.isEmpty()) {
            return new ColumnInfo("", "");
        }

        final String trimmed = columnHeader.trim();
        final int colonIndex = trimmed.indexOf(':');

        // 檢查前綴: 只有 P/Q/H/B（不分大小寫）才被識別
        if (colonIndex > 0) {
            // The prefix is upper-cased, so "p:email" gives prefix "P" and name "email"; the name
            // is not trimmed, so "P: email" keeps its leading space.
            final String prefix = trimmed.substring(0, colonIndex).toUpperCase();
            final String name = colonIndex < trimmed.length() - 1
                    ? trimmed.substring(colonIndex + 1) : "";

            // Any other prefix, such as "X:y" or "url:http", is not split and the full trimmed
            // header is the name.
            if ("P".equals(prefix) || "Q".equals(prefix) || "H".equals(prefix) || "B".equals(prefix)) {
                return new ColumnInfo(prefix, name);
            }
        }

        // 無前綴或不使用冒號，回傳原始標頭為名稱
        return new ColumnInfo("", trimmed);
    }
}
