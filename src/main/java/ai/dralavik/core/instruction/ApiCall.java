/*
 * Sends one HTTP request for an API operation that is looked up by its summary in the ApiSpec,
 * then stores the response in the scenario context and can copy parts of the response into context
 * variables. The public overloads take either a Cucumber DataTable or parallel header/value lists,
 * plus an optional bearer-token supplier, and all of them hand off to invokeInternal.
 * invokeInternal sorts each column into a path, query, header or body slot, using either a
 * P:/Q:/H:/B: prefix or the operation's parameter definitions. It fills the URL template, builds
 * either a raw body or a JSON body with setJson/setJsonOnArray, and executes the request. If
 * parseContextKeys found context-key columns, values are then pulled from the JSON body, from
 * response headers or from the raw body. Date and time values are rendered in the timeFormat fixed
 * at construction.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.helper.PathTokenizer;
import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.http.TestRequest;
import ai.dralavik.core.http.TestResponse;
import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiParameter;
import ai.dralavik.core.spec.api.model.ApiSpec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.cucumber.datatable.DataTable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * API Call Helper
 * 處理 API 呼叫邏輯
 */
public class ApiCall {
    private static final System.Logger LOG = System.getLogger(ApiCall.class.getName());
    // For path segment parsing like name[index]
    private static final Pattern SEG = Pattern.compile("([^\\[]+)(?:\\[(\\d+)])?");
    // Time format patterns
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Used for column-prefix parsing, context-key parsing, variable resolution, and extracting and
     * storing response values.
     */
    private final ISAFeatureArgumentResolver resolver;
    /**
     * Called at each use rather than cached, so the response goes into whatever context the
     * supplier returns at that moment.
     */
    private final Supplier<ScenarioContext> contextSupplier;
    private final HttpClientAdapter httpClient;
    /**
     * Serializes assembled bodies and parses response bodies; toNode builds its own separate
     * mapper.
     */
    private final ObjectMapper objectMapper;
    /**
     * Gives the method, path template, parameter locations and request content type for a summary.
     */
    private final ApiSpec apiSpec;
    /**
     * Checked by validateTimeFormat on every invocation, not here, so an unsupported name only
     * fails once a call is made.
     */
    private final String timeFormat;

    /**
     * 建構子
     * 
     * @param resolver        參數解析器
     * @param contextSupplier 提供當前場景上下文
     * @param httpClient      HTTP 客戶端
     * @param apiSpec         API 規格
     * @param timeFormat      時間變數序列化格式
     */
    public ApiCall(
            ISAFeatureArgumentResolver resolver,
            Supplier<ScenarioContext> contextSupplier,
            HttpClientAdapter httpClient,
            ApiSpec apiSpec,
            String timeFormat) {
        this.resolver = resolver;
        this.contextSupplier = contextSupplier;
        this.httpClient = httpClient;
        this.objectMapper = new ObjectMapper();
        this.apiSpec = apiSpec;
        // Comparisons elsewhere ignore case, so the default "iso" matches the "ISO" branch.
        this.timeFormat = timeFormat != null ? timeFormat : "iso"; // default to ISO
    }

    /**
     * Feature 層呼叫（有 actor）- 簡化版
     *
     * @param apiParams       API 參數表格
     * @param summary         API 操作的 summary
     * @param tokenFromActor  從 actor 獲取的 token 函數
     */
    public void invokeWithActor(DataTable apiParams, String summary,
            Supplier<String> tokenFromActor) throws Exception {
        // The supplier is called once per invocation; a null supplier or an empty token means no
        // Authorization header is sent.
        String token = (tokenFromActor != null) ? tokenFromActor.get() : null;
        // Only the first data row of the table is used; any further rows are ignored.
        List<String> headers = toHeaders(apiParams);
        List<String> values = toValues(apiParams, headers);
        invokeInternal(headers, values, summary, token);
    }

    /**
     * Feature 層呼叫（無 actor）- 測試使用
     */
    public void invokeWithoutActor(DataTable apiParams, String summary) throws Exception {
        List<String> headers = toHeaders(apiParams);
        List<String> values = toValues(apiParams, headers);
        invokeInternal(headers, values, summary, null);
    }

    /**
     * Config 層呼叫（有 actor）
     */
    public void invokeWithActor(List<String> headers, List<String> values,
            String summary, Supplier<String> tokenFromActor) throws Exception {
        // values must be index-aligned with headers; a shorter values list is treated as empty
        // strings for the missing columns.
        String token = (tokenFromActor != null) ? tokenFromActor.get() : null;
        invokeInternal(headers, values, summary, token);
    }

    /**
     * Config 層呼叫（無 actor）- 測試使用
     */
    public void invokeWithoutActor(List<String> headers, List<String> values,
            String summary) throws Exception {
        invokeInternal(headers, values, summary, null);
    }

    /**
     * The first table row holds the column names; asMaps is used only to check that at least one
     * data row exists, so a table with just a header row yields no headers and the request is sent
     * without parameters.
     */
    private static List<String> toHeaders(DataTable apiParamsTable) {
        List<Map<String, String>> rows = apiParamsTable.asMaps(String.class, String.class);
        if (rows.isEmpty()) {
            return List.of();
        }

        return new ArrayList<>(apiParamsTable.row(0));
    }

    /**
     * Reads the first data row in header order; a header missing from that row maps to "".
     */
    private static List<String> toValues(DataTable apiParamsTable, List<String> headers) {
        List<Map<String, String>> rows = apiParamsTable.asMaps(String.class, String.class);
        if (rows.isEmpty()) {
            return List.of();
        }

        Map<String, String> row = rows.get(0);
        List<String> values = new ArrayList<>();
        for (String header : headers) {
            values.add(row.getOrDefault(header, ""));
        }

        return values;
    }

    private void invokeInternal(
            List<String> headers,
            List<String> values,
            String summary,
            String token) throws Exception {

        // Without a summary there is no way to find the operation, so the call fails before any
        // request is built.
        if (summary == null || summary.isBlank()) {
            throw new IllegalArgumentException("[ApiCall] 缺少 API summary。");
        }

        // 從 API Spec 中查找操作以獲取 method 和 path
        ApiOperation operation = apiSpec.findBySummary(summary);
        if (operation == null) {
            throw new IllegalArgumentException(
                    "[ApiCall] 找不到 API 操作 '" + summary + "'。請確認 api-spec.yml 中定義了對應的 summary。");
        }
        String urlTemplate = operation.getPath();
        String methodName = operation.getMethod();
        // The method name is required; the path template is taken as given.
        if (methodName == null) {
            throw new IllegalArgumentException("[ApiCall] API 操作 '" + summary + "' 缺少 method。");
        }
        // Spec methods are uppercased, so "get" becomes "GET".
        String method = methodName.toUpperCase();

        // 動態參數：依 operation.parameters.in 分桶 query/header/path
        Set<String> pathParamNames = new LinkedHashSet<>();
        // Linked sets keep spec order; each set is only used to test membership when a column has
        // no prefix.
        Set<String> queryParamNames = new LinkedHashSet<>();
        Set<String> headerParamNames = new LinkedHashSet<>();
        if (operation.getParameters() != null) {
            for (ApiParameter param : operation.getParameters()) {
                if (param.getIn() == null) {
                    continue;
                }
                // Locations other than path, query or header (for example "cookie") match no case
                // and are ignored.
                switch (param.getIn()) {
                    case "path" -> pathParamNames.add(param.getName());
                    case "query" -> queryParamNames.add(param.getName());
                    case "header" -> headerParamNames.add(param.getName());
                }
            }
        }

        // 驗證時間格式
        validateTimeFormat(timeFormat);

        // 無參數：直接送出
        if (headers.isEmpty()) {
            // No columns: the path template is sent unfilled, with only the optional token, and no
            // context extraction happens.
            TestRequest.Builder reqBuilder = TestRequest.builder(method, urlTemplate);
            if (token != null && !token.isEmpty()) {
                reqBuilder.header("Authorization", "Bearer " + token);
            }
            TestResponse response = httpClient.execute(reqBuilder.build());
            getScenarioContext().setLastResponse(response);
            return;
        }

        // 步驟 1: 前置解析 + context key 解析（只做一次）
        List<String> headersCopy = new ArrayList<>(headers);
        // 從 headers 解析 context key 映射
        Map<Integer, String> contextKeyMap = resolver.parseContextKeys(headersCopy);

        // 步驟 2: 參數變數收集（依據 Cucumber feature 位置索引串起）
        Map<String, String> pathParams = new HashMap<>(); // 收集原本的name以供之後取代url裡的占位變數
        // HashMaps are used, so query params, headers and body fields are added in hash order, not
        // column order.
        Map<String, String> queryParams = new HashMap<>(); // 收集原本的name以供之後產生未處理的查詢參數
        Map<String, String> headerParams = new HashMap<>(); // 收集原本的name以供之後產生未處理的標頭
        Map<String, String> bodyParams = new HashMap<>(); // 收集原本的name以供之後產生預留的request body
        // Stays null unless some column has a B: prefix.
        String rawBody = null; // 收集 B: 後的整段 raw body（若有）

        // Index-based loop so that values.get(i) stays aligned with headers.get(i).
        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            if (header == null || header.isBlank()) {
                continue;
            }
            header = header.trim();

            // A values list shorter than headers gives "" for the missing cells.
            String value = (i < values.size()) ? values.get(i) : "";

            // 跳過 null 值及以 < 或 > 開頭的欄位
            if (value == null || header.startsWith("<") || header.startsWith(">")) {
                // Columns whose header starts with < or > never feed the request.
                continue;
            }

            // 解析 column prefix
            ISAFeatureArgumentResolver.ColumnInfo columnInfo = resolver.parseColumnPrefix(header);

            // 解析值（包含變數替換和時間格式化）
            Object resolvedValue = resolver.resolveVariable(value);
            // Turns the resolved object into a string, with date/time objects formatted per
            // timeFormat; a null resolution stays null.
            String actualValue = resolveValue(resolvedValue, timeFormat);

            // 根據 prefix 或 operation 定義分配參數
            if (!columnInfo.prefix.isEmpty()) {
                // 明確的 prefix：強制分配
                switch (columnInfo.prefix) {
                    // An explicit prefix always wins, and a later column with the same prefix and
                    // name overwrites an earlier one; a prefix other than P, Q, H or B matches no
                    // case, so that column is dropped.
                    case "P":
                        if (actualValue != null)
                            pathParams.put(columnInfo.name, actualValue);
                        break;
                    case "Q":
                        if (actualValue != null)
                            queryParams.put(columnInfo.name, actualValue);
                        break;
                    case "H":
                        if (actualValue != null)
                            headerParams.put(columnInfo.name, actualValue);
                        break;
                    // A later B: column replaces an earlier one, and a null resolved value leaves
                    // rawBody null, so no raw body is sent.
                    case "B":
                        // B: 視為整段 raw body，不再當成 JSON 欄位展開
                        rawBody = actualValue;
                        break;
                }
            } else {
                // 無 prefix：根據 operation 定義自動分配
                String paramName = columnInfo.name;

                // 檢查是否為 path 參數
                if (pathParamNames.contains(paramName) && !pathParams.containsKey(paramName)) {
                    // An unprefixed name is tested against all three sets independently, so a name
                    // declared as both path and query fills both. The first unprefixed column
                    // wins, but a later P:/Q:/H: column still overwrites it. Every unprefixed
                    // column, null values included, is also put into bodyParams.
                    if (actualValue != null)
                        pathParams.put(paramName, actualValue);
                }

                // 檢查是否為 query 參數
                if (queryParamNames.contains(paramName) && !queryParams.containsKey(paramName)) {
                    if (actualValue != null)
                        queryParams.put(paramName, actualValue);
                }

                // 檢查是否為 header 參數
                if (headerParamNames.contains(paramName) && !headerParams.containsKey(paramName)) {
                    if (actualValue != null)
                        headerParams.put(paramName, actualValue);
                }

                // 仍然加入 body（供後續 setJson 使用），允許重複
                bodyParams.put(paramName, actualValue);
            }
        }

        // B: raw body 與一般 header/body 欄位互斥
        if (rawBody != null && !bodyParams.isEmpty()) {
            // Any unprefixed column blocks a raw body, even one used only as a path param: "id"
            // plus "B:" throws, while "P:id" plus "B:" does not.
            throw new IllegalArgumentException(
                    "[ApiCall] B: 顯式 body 不得與非前綴的一般 header 共存。");
        }

        // 建構 request (TestRequest.Builder)
        String url = urlTemplate;
        // Plain text replacement: template "/users/{id}" with id=42 gives "/users/42".
        // Placeholders with no matching value stay as written, and path values with no placeholder
        // have no effect.
        for (Map.Entry<String, String> entry : pathParams.entrySet()) {
            url = url.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        TestRequest.Builder requestBuilder = TestRequest.builder(method, url);

        // Token 
        if (token != null && !token.isEmpty()) {
            // Added before the H: headers loop.
            requestBuilder.header("Authorization", "Bearer " + token);
        }
        for (Map.Entry<String, String> qe : queryParams.entrySet()) {
            String qKey = qe.getKey();
            String qVal = qe.getValue();
            if (qKey == null || qVal == null) {
                continue;
            }
            requestBuilder.queryParam(qKey, qVal);
        }
        for (Map.Entry<String, String> he : headerParams.entrySet()) {
            String hKey = he.getKey();
            String hVal = he.getValue();
            if (hKey == null || hVal == null) {
                continue;
            }
            requestBuilder.header(hKey, hVal);
        }

        // Content-Type
        String contentType = "application/json";
        // Defaults to application/json unless the spec's requestBody names a content type.
        if (operation.getRequestBody() != null && operation.getRequestBody().getContentType() != null) {
            contentType = operation.getRequestBody().getContentType();
        }

        // 使用 rawBody or setJson(檢查是不是array)
        if (rawBody != null) {
            // 使用 B: 顯式 body，原樣保留為單一 body 值
            String bodyToSend = rawBody;
            // Only the exact string "application/json" gets JSON coercion; a value with
            // parameters, such as a charset suffix, sends the raw text unchanged.
            if ("application/json".equals(contentType)) {
                bodyToSend = ensureJsonValue(rawBody);
            }
            // Content-Type is set only when a body is sent.
            requestBuilder.header("Content-Type", contentType);
            requestBuilder.body(bodyToSend);
        } else if (!bodyParams.isEmpty()) {
            // 檢查是否有頂層陣列參數（以 [ 開頭）
            boolean isTopLevelArray = bodyParams.keySet().stream()
                    .allMatch(k -> k.startsWith("["));

            String json;
            // The root becomes an array only when every key starts with "["; a mix such as "[0]"
            // and "name" takes the object route.
            if (isTopLevelArray) {
                // 根為陣列場景
                ArrayNode arr = objectMapper.createArrayNode();
                // Entries are applied in hash order; when a deeper path such as "[0].a" reaches an
                // element that is not an object, setJsonOnArray replaces that element with a new
                // object.
                for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                    setJsonOnArray(arr, entry.getKey(), entry.getValue());
                }
                json = objectMapper.writeValueAsString(arr);
            } else {
                // 標準物件場景
                ObjectNode body = objectMapper.createObjectNode();
                for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                    setJson(body, entry.getKey(), entry.getValue());
                }
                json = objectMapper.writeValueAsString(body);
            }

            requestBuilder.header("Content-Type", contentType);
            requestBuilder.body(json);
        }

        // 執行 request (execute)
        TestResponse response = httpClient.execute(requestBuilder.build());
        // The response is stored before extraction, so it is kept even if extraction later fails.
        getScenarioContext().setLastResponse(response);

        if (contextKeyMap.isEmpty()) {
            return;
        }

        // 檢查是否有 H: / B: 執行端前綴，決定是否需要 B: 專屬解析
        String responseBody = response.getBody();
        Object executionVariable = null;
        // A blank or non-JSON body leaves executionVariable null; the parse error is swallowed on
        // purpose so extraction can still use headers or the raw body.
        if (responseBody != null && !responseBody.trim().isEmpty()) {
            try {
                executionVariable = objectMapper.readValue(responseBody, Object.class);
            } catch (JsonProcessingException e) {
                // Response body 不是有效的 JSON
            }
        }

        boolean hasHBRef = false;
        // A single H: or B: reference in any context column sends every column through
        // extractVariablesWithHB; only cells starting with "<" are considered.
        for (Map.Entry<Integer, String> entry : contextKeyMap.entrySet()) {
            int colIndex = entry.getKey();
            String cellValue = colIndex < values.size() ? values.get(colIndex) : null;
            if (cellValue != null && cellValue.startsWith("<")) {
                String ref = cellValue.substring(1);
                // H: / H"..." 由 extractVariablesWithHB 的 ref 迴圈處理
                if (parseHRef(ref) != null || ref.equals("B:") || ref.startsWith("B:")) {
                    hasHBRef = true;
                    break;
                }
            }
        }

        if (hasHBRef) {
            // 有 H:/B: 執行端解析，走 extractVariablesWithHB（包含 CTX key 辨識）
            extractVariablesWithHB(values, contextKeyMap, executionVariable, response, responseBody);
        } else {
            // 無 H:/B: 前綴（包含 CTX:path），走 extractAndStoreVariables（CTX key 辨識已在 parseContextKeys 完成）
            // 若 responseBody 非 JSON，executionVariable 為 null，不存入任何值
            if (executionVariable != null) {
                // Without H:/B: references, nothing is stored when the body is not JSON.
                resolver.extractAndStoreVariables(values, contextKeyMap, executionVariable);
            }
        }
    }

    private ScenarioContext getScenarioContext() {
        return contextSupplier.get();
    }

    /**
     * 根據時間格式將值轉換為字串
     */
    private String resolveValue(Object resolvedValue, String timeFormat) {
        // Null passes through, which the P/Q/H branches drop and toNode turns into JSON null.
        if (resolvedValue == null) {
            return null;
        }

        // 如果是特殊時間變數，根據 timeFormat 進行轉換
        if (resolvedValue instanceof ZonedDateTime) {
            ZonedDateTime zdt = (ZonedDateTime) resolvedValue;
            return formatZonedDateTime(zdt, timeFormat);
        } else if (resolvedValue instanceof LocalDate) {
            LocalDate ld = (LocalDate) resolvedValue;
            return formatLocalDate(ld, timeFormat);
        } else if (resolvedValue instanceof LocalTime) {
            LocalTime lt = (LocalTime) resolvedValue;
            return formatLocalTime(lt);
        } else {
            // 一般變數，直接使用 toString()
            return resolvedValue.toString();
        }
    }

    /**
     * 格式化 ZonedDateTime
     */
    private String formatZonedDateTime(ZonedDateTime dateTime, String timeFormat) {
        // A null or "ISO" format gives ISO_OFFSET_DATE_TIME, which includes the zone offset.
        if (timeFormat == null || "ISO".equalsIgnoreCase(timeFormat)) {
            return dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }

        // Case-insensitive: "epoch" gives whole seconds and "timestamp" gives milliseconds, so the
        // same instant is 1000 times larger under TIMESTAMP.
        switch (timeFormat.toUpperCase()) {
            case "TIMESTAMP":
                return String.valueOf(dateTime.toInstant().toEpochMilli());
            case "EPOCH":
                return String.valueOf(dateTime.toEpochSecond());
            case "DATE_ONLY":
                return dateTime.toLocalDate().toString(); // YYYY-MM-DD
            case "TIME_ONLY":
                return dateTime.toLocalTime().format(TIME_FORMATTER); // HH:mm:ss
            default:
                return dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
    }

    /**
     * 格式化 LocalDate
     */
    private String formatLocalDate(LocalDate date, String timeFormat) {
        if (timeFormat == null || "ISO".equalsIgnoreCase(timeFormat)) {
            return date.toString();
        }

        switch (timeFormat.toUpperCase()) {
            case "TIMESTAMP":
                // A date has no zone, so the start of day is taken in the JVM default zone, and
                // the resulting number depends on that setting.
                return String.valueOf(date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            case "EPOCH":
                return String.valueOf(date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            case "DATE_ONLY":
                return date.toString(); // YYYY-MM-DD
            case "TIME_ONLY":
                // A date carries no time of day, so TIME_ONLY always yields midnight.
                return "00:00:00"; // LocalDate 沒有時間，返回預設時間
            default:
                return date.toString();
        }
    }

    /**
     * 格式化 LocalTime
     */
    private String formatLocalTime(LocalTime time) {
        // Ignores timeFormat; a LocalTime is always rendered as HH:mm:ss, for example 9:05 as
        // "09:05:00".
        return time.format(TIME_FORMATTER); // HH:mm:ss
    }

    /**
     * 驗證時間格式參數
     */
    private void validateTimeFormat(String timeFormat) {
        // A null format is accepted and later treated as ISO.
        if (timeFormat == null) {
            return;
        }

        String upperFormat = timeFormat.toUpperCase();
        if (!upperFormat.equals("ISO") &&
                !upperFormat.equals("TIMESTAMP") &&
                !upperFormat.equals("EPOCH") &&
                !upperFormat.equals("DATE_ONLY") &&
                !upperFormat.equals("TIME_ONLY")) {
            throw new IllegalArgumentException(
                    "不支援的時間格式: " + timeFormat + "。支援的格式: ISO, TIMESTAMP, EPOCH, DATE_ONLY, TIME_ONLY");
        }
    }

    /**
     * 確保值為合法的 JSON 格式
     * 如果值不是合法的 JSON，自動加上引號
     */
    private String ensureJsonValue(String value) {
        // A null value becomes the JSON literal null.
        if (value == null) {
            return "null";
        }

        // 已做 JSON snippet（物件/陣列/字串）或關鍵字
        String trimmed = value.trim();
        // Only the leading character or an exact keyword is checked; the rest of the text is
        // passed on as written.
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"") ||
                "true".equals(trimmed) || "false".equals(trimmed) || "null".equals(trimmed)) {
            return trimmed;
        }

        // 數字 - 檢查是否為數字格式
        try {
            // BigDecimal accepts forms such as "-3.2" and "1e5", which are sent unquoted as JSON
            // numbers.
            new BigDecimal(trimmed);
            return trimmed;
        } catch (NumberFormatException e) {
            // 不是數字
        }

        // 其他情況，使用 ObjectMapper 序列化為正確的 JSON 字串
        try {
            // Serializes the untrimmed value with JSON escaping: " hi " becomes "\" hi \"", and
            // text with an embedded quote gets it escaped.
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // 如果序列化失敗，至少加上雙引號
            return "\"" + value + "\"";
        }
    }

    /**
     * 以字串路徑放值，例如：
     * - name
     * - items[0].status
     * - a.b[2].c
     */
    private static void setJson(ObjectNode root, String path, String value) {
        // Walks the tokens and creates objects and arrays as needed; for "a.b[2].c" it makes
        // object a, pads array b with nulls to three entries, turns entry 2 into an object and
        // sets c. A null or empty path is ignored.
        if (path == null || path.isEmpty()) {
            return;
        }
        List<String> parts = PathTokenizer.tokenize(path);
        ObjectNode curr = root;
        for (int i = 0; i < parts.size(); i++) {
            Matcher m = SEG.matcher(parts.get(i));
            if (!m.matches()) {
                throw new IllegalArgumentException("Bad path: " + path);
            }
            // Group 1 is the field name and group 2 is the optional index digits.
            String name = m.group(1);
            String idxStr = m.group(2);
            boolean last = (i == parts.size() - 1);

            if (idxStr == null) {
                // 物件欄位
                if (last) {
                    // Setting a leaf replaces whatever the field held before.
                    curr.set(name, toNode(value));
                } else {
                    // Descends into the named child object, creating it if absent.
                    curr = curr.withObject("/" + name); // 確保是物件
                }
            } else {
                // 陣列欄位
                ArrayNode arr = ensureArray(curr, name);
                // Digits only, but too many digits overflow int and parseInt throws
                // NumberFormatException; padding makes "items[3]" on an empty array become
                // [null,null,null,value].
                int idx = Integer.parseInt(idxStr);
                ensureArraySize(arr, idx + 1);
                if (last) {
                    arr.set(idx, toNode(value));
                } else {
                    JsonNode elem = arr.get(idx);
                    // A null or scalar element at the index is replaced by a new object, losing
                    // its previous value.
                    if (!(elem instanceof ObjectNode)) {
                        ObjectNode child = JsonNodeFactory.instance.objectNode();
                        arr.set(idx, child);
                        curr = child;
                    } else {
                        curr = (ObjectNode) elem;
                    }
                }
            }
        }
    }

    // 匹配頂層陣列索引，例如 [0]
    private static final Pattern ARRAY_INDEX = Pattern.compile("\\[(\\d+)]");

    /**
     * 在頂層為陣列的情況下設定參數
     * 
     * @param root  頂層陣列節點
     * @param path  路徑，例如 "[0]" 或 "[0].field"
     * @param value 值
     */
    private static void setJsonOnArray(ArrayNode root, String path, String value) {
        // A null or empty path is ignored, like in setJson.
        if (path == null || path.isEmpty()) {
            return;
        }

        List<String> parts = PathTokenizer.tokenize(path);

        // 處理頂層陣列索引，例如 [0]
        String first = parts.get(0);
        Matcher m = ARRAY_INDEX.matcher(first);
        // The first token must be exactly a bracketed index, or the call fails.
        if (!m.matches()) {
            throw new IllegalArgumentException(
                    "Expected array index at start of path: " + path);
        }

        // The root array is padded with nulls up to the index, so "[2]" on an empty array gives
        // [null,null,value].
        int idx = Integer.parseInt(m.group(1));
        ensureArraySize(root, idx + 1);

        // A bare "[n]" sets the element itself through toNode, so the value can be a scalar, array
        // or object.
        if (parts.size() == 1) {
            // 非常單純一個 [index] 就是該陣列裡面的第index個值
            root.set(idx, toNode(value));
        } else {
            // 非常複雜的json結構中的array
            // [index] 下面還掛上長長的json結構
            // 取得或建立陣列元素物件
            JsonNode elem = root.get(idx);
            ObjectNode obj;
            if (!(elem instanceof ObjectNode)) {
                obj = JsonNodeFactory.instance.objectNode();
                root.set(idx, obj);
            } else {
                obj = (ObjectNode) elem;
            }

            // 繼續處理剩餘路徑
            String remainingPath = String.join(".", parts.subList(1, parts.size()));
            // The tokens after the index are rejoined with dots and applied by setJson to the
            // element object, so "[1].a.b" gives element 1 the value {"a":{"b":value}}.
            setJson(obj, remainingPath, value);
        }
    }

    /**
     * Returns the existing array, or replaces a missing or non-array field with a new empty array.
     */
    private static ArrayNode ensureArray(ObjectNode parent, String field) {
        JsonNode n = parent.get(field);
        if (!(n instanceof ArrayNode)) {
            ArrayNode arr = JsonNodeFactory.instance.arrayNode();
            parent.set(field, arr);
            return arr;
        }
        return (ArrayNode) n;
    }

    /**
     * Pads with JSON null; a size at or below the current length changes nothing.
     */
    private static void ensureArraySize(ArrayNode arr, int size) {
        while (arr.size() < size) {
            arr.add(NullNode.instance);
        }
    }

    /**
     * 轉為 JsonNode：物件/陣列格式的字串解析為 JSON，其餘轉為 TextNode
     */
    private static JsonNode toNode(String v) {
        // Only bracketed or braced text is parsed, so "42" and "true" become JSON strings, not a
        // number or boolean. "{bad" falls back to text, and the fallback keeps the untrimmed
        // original.
        if (v == null) {
            return NullNode.instance;
        }
        // 嘗試解析 JSON 結構（物件或陣列）
        String s = v.trim();
        if ((s.startsWith("[") && s.endsWith("]")) || (s.startsWith("{") && s.endsWith("}"))) {
            try {
                return new ObjectMapper().readTree(s);
            } catch (JsonProcessingException e) {
                // 解析失敗，作為字串返回
            }
        }
        return TextNode.valueOf(v);
    }

    /**
     * 使用 H: / B: 執行端感知解析提取變數並儲存到 context。
     * 支援：
     * - CTX:path（執行端不變）→ 從 JSON body 取值，key 由 contextKeyMap 解析得出
     * - <H:xxx> → 從 HTTP response header 取值（exact match）
     * - <B:...> → 整段 raw body（由 parseRawBody() 自動推斷型別）
     *
     * @param values        表格列的值
     * @param contextKeyMap 由 parseContextKeys() 預先解析的 column index → contextKey 映射
     */
    private void extractVariablesWithHB(
            List<String> values,
            Map<Integer, String> contextKeyMap,
            Object responseObj, // 完成從 JSON body 的取得
            TestResponse response, // 方便後續取得 H:<xxx>
            String responseBody // B:<空> 的取法(整個body)
    ) {

        // Cells that do not start with "<" are skipped here, so their context keys get nothing
        // from this method.
        for (Map.Entry<Integer, String> entry : contextKeyMap.entrySet()) {
            int colIndex = entry.getKey();
            String contextKey = entry.getValue();
            // 提取值（執行端與前綴有關）
            String cellValue = (colIndex < values.size()) ? values.get(colIndex) : null;

            if (cellValue != null && cellValue.startsWith("<")) {
                String executionRef = cellValue.substring(1);
                // 優先排查是否有 H: / H"..." 前綴
                String headerName = parseHRef(executionRef);
                // Any text after "B:" is ignored; the whole raw body is used either way.
                boolean isBRef = executionRef.equals("B:") || executionRef.startsWith("B:");

                Object extractedValue;
                if (headerName != null) {
                    // H: 或 H"..."：從 HTTP response header 取值
                    extractedValue = getResponseHeaderValue(response, headerName);
                } else if (isBRef) {
                    // B: / B:aPath：從整段 raw body 取值
                    extractedValue = parseRawBody(responseBody);
                } else {
                    // CTX:path 或裸路徑：從 JSON body 取值，key 由 contextKeyMap 解析得出
                    if (responseObj != null) {
                        // Any other reference is used as a path into the parsed JSON; a non-JSON
                        // body yields null.
                        extractedValue = resolver.getNestedValueFromObject(responseObj, executionRef);
                    } else {
                        extractedValue = null;
                    }
                }

                // Null results are stored too, so a missing header still sets the key to null.
                contextSupplier.get().putObject(contextKey, extractedValue);
            }
        }
    }

    /**
     * 解析 H: / H"..." 前綴，回傳 header 名稱（大小寫精確），非 H: 前綴回傳 null。
     * H:Content-Type → "Content-Type"
     * H"Content-Type" → "Content-Type"
     */
    private String parseHRef(String ref) {
        // Bare "H:" and H"" are too short and return null, so they are not treated as header
        // references; H"X-Id" returns X-Id.
        if (ref == null)
            return null;
        if (ref.startsWith("H:") && ref.length() > 2) {
            return ref.substring(2);
        }
        if (ref.startsWith("H\"") && ref.endsWith("\"") && ref.length() > 3) {
            return ref.substring(2, ref.length() - 1);
        }
        return null;
    }

    /**
     * 從 HTTP response header 取值，支援大小寫精確比對。
     * 回傳第一個值，找不到回傳 null。
     */
    private String getResponseHeaderValue(TestResponse response, String headerName) {
        if (response == null || response.getHeaders() == null)
            return null;
        // Looks the name up as given and returns the first value, or null if the header is absent
        // or has no values.
        List<String> vals = response.getHeaders().get(headerName); // case-sensitive
        return (vals != null && !vals.isEmpty()) ? vals.get(0) : null;
    }

    /**
     * 解析原始 body 字串，推斷型別並回傳對應的 Java 物件。<br>
     * 支援型別：null、Boolean、Long、Double，其他回傳 String。<br>
     */
    private Object parseRawBody(String body) {
        // Tries types in a fixed order: boolean, null, long, double, double-quoted string, then
        // plain text. For example "42" gives Long 42, "4.5" gives Double 4.5, "1e3" gives Double
        // 1000.0, and a JSON object comes back as its trimmed text.
        if (body == null)
            return null;
        String trimmed = body.trim();

        // Boolean
        if ("true".equals(trimmed))
            return Boolean.TRUE;
        if ("false".equals(trimmed))
            return Boolean.FALSE;

        // null
        if ("null".equals(trimmed))
            return null;

        // Number（straightforward）
        try {
            return Long.parseLong(trimmed);
        } catch (NumberFormatException e) {
            // 繼續往下嘗試其他型別
        }

        // 經過(最寬鬆的filter)上面的判斷後還有可能是double，小數
        try {
            // Double.parseDouble also accepts "NaN" and "Infinity", so those bodies come back as
            // doubles.
            return Double.parseDouble(trimmed);
        } catch (NumberFormatException e) {
            // 繼續往下嘗試其他型別
        }

        // 帶絕對雙引號的字串
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
            // Only the outer quotes are stripped; escape sequences inside are left as written.
            return trimmed.substring(1, trimmed.length() - 1);
        }

        return trimmed;
    }

    // ===== Getter 方法 =====

    public ISAFeatureArgumentResolver getResolver() {
        // Returns the same resolver instance this class uses for parsing and storing.
        return resolver;
    }

    public HttpClientAdapter getHttpClient() {
        // Returns the same client that executes every request built here.
        return httpClient;
    }
}
