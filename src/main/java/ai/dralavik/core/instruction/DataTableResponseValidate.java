/*
 * Checks the scenario's last HTTP response against a Cucumber data table. The status code is
 * checked first. Then each column's expected value is checked against a response header (H:), the
 * whole body (B:) or a nested JSON path. Next, context variables are stored from the columns the
 * resolver marks as captures. Last, the body goes through ResponseSchemaValidator. The DataTable
 * overload only reduces the table to its header row plus first data row and calls the list
 * overload. Spec lookups by summary and status code decide whether a text/plain response skips
 * field checks and whether an empty body passes or fails.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.helper.PathTokenizer;
import ai.dralavik.core.http.TestResponse;
import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiResponse;
import ai.dralavik.core.spec.api.model.ApiSpec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.cucumber.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * DataTable 回應欄位驗證器。
 * <p>
 * <strong>嚴格欄位比對</strong>：
 * <ul>
 *   <li>實際回應的每個值必須與 DataTable 期望值一致（數值以 BigDecimal 語義比較）</li>
 *   <li>支援巢狀欄位 dot notation (user.name, roles[0].type, data[0].desc)</li>
 *   <li>支援 H: 回應標頭與 B: 完整 body 比對</li>
 *   <li>支援上下文變數擷取</li>
 * </ul>
 *
 * @see ResponseSchemaValidator 完整 Schema 驗證
 */
public class DataTableResponseValidate
{

    private static final System.Logger LOG = System.getLogger(DataTableResponseValidate.class.getName());

    private final ISAFeatureArgumentResolver resolver;
    /**
     * Called again on every validate call, so the scenario context current at that moment supplies
     * the response and receives captured variables.
     */
    private final Supplier<ScenarioContext> contextSupplier;
    /**
     * May be null; both spec lookups then return false, so JSON checks run and an empty body is
     * accepted.
     */
    private final ApiSpec apiSpec;
    private final ObjectMapper objectMapper;

    public DataTableResponseValidate(ISAFeatureArgumentResolver resolver,
                                     Supplier<ScenarioContext> contextSupplier,
                                     ApiSpec apiSpec)
    {
        this.objectMapper = new ObjectMapper();
        this.resolver = resolver;
        this.contextSupplier = contextSupplier;
        this.apiSpec = apiSpec;
    }

    /**
     * 從 Cucumber DataTable 解析後呼叫 validate。
     */
    public void validate(String summary, String statusCode, DataTable dataTable) throws Exception
    {
        // A null headers list makes the list overload return right after the status check.
        if (dataTable == null)
        {
            // 無 DataTable：僅驗證狀態碼
            validate(summary, statusCode, null, null);
            return;
        }

        // Row 0 is the header row; the copy is what the list overload receives as headers.
        List<String> headers = new ArrayList<>(dataTable.row(0));

        // With no data row, every expected value becomes "" and no value is compared. JSON
        // parsing, capture and schema validation still run.
        if (dataTable.height() < 2)
        {
            // 無資料列（僅 header）→ 以空值清單驗證
            validate(summary, statusCode, headers, List.of());
            return;
        }
        // 取第一個資料列
        List<Map<String, String>> rows = dataTable.asMaps(String.class, String.class);
        // asMaps keys each data row by the header row; only the first data row is used and any
        // further rows are ignored.
        Map<String, String> row = rows.isEmpty() ? Map.of() : rows.get(0);
        List<String> values = new ArrayList<>();
        for (String h : headers)
        {
            // A header with no cell maps to "", which later means no expectation for that column.
            values.add(row.getOrDefault(h, ""));
        }
        validate(summary, statusCode, headers, values);
    }

    /**
     * 驗證回應欄位（純邏輯，不依賴 Cucumber）。
     */
    public void validate(String summary, String statusCode,
                         List<String> headers, List<String> values) throws Exception
    {
        ScenarioContext ctx = contextSupplier.get();
        TestResponse result = ctx.getLastResponse();
        if (result == null)
        {
            throw new IllegalStateException(
                    "[ResponseValidate] 沒有可驗證的 HTTP 回應。請確認已執行 API 呼叫。");
        }
        // === 先驗證 HTTP 狀態碼 ===
        if (statusCode != null)
        {
            // A null statusCode skips this check entirely; a non-numeric one throws
            // NumberFormatException before any comparison.
            int expectedStatus = Integer.parseInt(statusCode);
            int actualStatus = result.getStatus();
            if (expectedStatus != actualStatus)
            {
                String body = result.getBody();
                throw new AssertionError(String.format(
                        "[ResponseValidate] HTTP 狀態碼不匹配。\n" +
                                "  API: %s\n  預期: %d\n  實際: %d\n  回應: %s",
                        summary, expectedStatus, actualStatus, body));
            }
        }
        // === 未提供欄位資料 → 僅檢查狀態碼，跳過欄位驗證 ===
        if (headers == null || headers.isEmpty())
        {
            return;
        }
        // 若 API spec 定義 text/plain，回應為純文字，跳過 JSON 欄位驗證
        if (isPlainTextResponse(summary, statusCode))
        {
            boolean allBlank = headers.stream()
                    .allMatch(h -> h == null || h.trim().isEmpty());
            if (allBlank)
            {
                return; // 無欄位定義，跳過
            }
            LOG.log(System.Logger.Level.INFO,
                    "[ResponseValidate] API spec 定義 {0} 的 {1} 回應為 text/plain，跳過 JSON 欄位驗證。",
                    summary, statusCode);
            return;
        }
        String responseBody = result.getBody();
        // === 回應內容為空：依 API spec 是否定義 response schema 決定跳過或失敗 ===
        if (responseBody == null || responseBody.trim().isEmpty())
        {
            // With no schema in the spec an empty body passes. With one, the step fails, because
            // the spec promised content.
            if (!hasResponseSchema(summary, statusCode))
            {
                LOG.log(System.Logger.Level.INFO,
                        "[ResponseValidate] API spec 未定義 response schema，跳過欄位驗證。API: {0}",
                        summary);
                return;
            }
            throw new AssertionError(
                    "[ResponseValidate] API spec 定義了 " + statusCode
                            + " 的 response schema，但實際回應內容為空，不符合預期格式。API: " + summary);
        }

        // === JSON 格式驗證：實際回應必須為合法 JSON ===
        Object responseObj;
        try
        {
            // Parsing to Object accepts top-level arrays and scalars too; a Map results only for a
            // JSON object.
            responseObj = objectMapper.readValue(responseBody, Object.class);
        }
        catch (JsonProcessingException e)
        {
            throw new AssertionError(summary +
                    "[ResponseValidate:DataTable] 回應內容非合法 JSON，不符合預期格式。"
                            + "\n  API:" + "\n  回應: " + responseBody,
                    e);
        }
        // Null for array or scalar bodies; it is used only for path lookups during H/B capture.
        Map<String, Object> responseMap = responseObj instanceof Map ? (Map<String, Object>) responseObj : null;
        // === 若所有 header 皆為空，視為無欄位資料，僅檢查狀態碼 ===
        boolean allBlank = headers.stream().allMatch(h -> h == null || h.trim().isEmpty());
        if (allBlank)
        {
            return;
        }
        // === 構建 header → value 的 Map ===
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++)
        {
            // Missing trailing values are padded with "". With duplicate headers the later cell
            // overwrites the earlier, so both columns use the last value.
            row.put(headers.get(i), i < values.size() ? values.get(i) : "");
        }
        // === 解析 header 名稱 ===
        List<String> headersCopy = new ArrayList<>(headers);
        // parseContextKeys receives a copy, so whatever it does to its list cannot change the
        // headers iterated below. The result maps a column index to a context key and drives the
        // capture step.
        Map<Integer, String> contextKeyMap = resolver.parseContextKeys(headersCopy);
        // === 對每個欄位：比較實際值與期望值 ===
        for (String header : headers)
        {
            String cleanHeader = header.trim();
            // 跳過 > 或 < 開頭（上下文擷取語法）
            if (cleanHeader.startsWith(">") || cleanHeader.startsWith("<"))
            {
                continue;
            }
            String expectedValue = row.get(header);
            if (expectedValue == null || expectedValue.isEmpty())
            {
                continue;
            }
            ISAFeatureArgumentResolver.ColumnInfo columnInfo =
                    resolver.parseColumnPrefix(cleanHeader);
            Object actualValue;
            String fieldLabel;
            // Only the first value of the named response header is compared.
            if ("H".equals(columnInfo.prefix))
            {
                actualValue = getResponseHeaderValue(result, columnInfo.name);
                fieldLabel = "H:" + columnInfo.name;
            }
            else if ("B".equals(columnInfo.prefix))
            {
                // The whole raw body is checked here, so nothing is left for the shared comparison
                // below.
                validateBBody(expectedValue, responseBody, summary);
                continue; // B: 驗證為 void 方法，跳過通用驗證
            }
            else
            {
                // The full trimmed header is used as the path, not columnInfo.name.
                actualValue = getNestedValue(responseObj, cleanHeader);
                fieldLabel = cleanHeader;
            }
            // A null result means the resolver made no literal expectation to compare here.
            Object resolved = resolver.resolveAndValidate(expectedValue, actualValue, fieldLabel, summary);
            if (resolved != null)
            {
                String resolvedStr = resolved.toString();
                String actualStr = actualValue != null ? actualValue.toString() : "";
                // 數值比較（使用 BigDecimal 語義比較，避免 equals 的型別敏感性）
                if (!resolvedStr.equals(actualStr))
                {
                    if (!(actualValue instanceof Number
                            && numericEquals(resolvedStr, actualStr)))
                    {
                        throw new AssertionError(String.format(
                                "[ResponseValidate] %s.%s 值不匹配。\n" +
                                        "  預期: %s\n  實際: %s",
                                summary, fieldLabel, resolvedStr, actualStr));
                    }
                }
            }
        }
        // === 上下文變數擷取 ===
        if (!contextKeyMap.isEmpty())
        {
            // Rebuilt in header order so each index in contextKeyMap points at the same column's
            // cell.
            List<String> dataRow = new ArrayList<>();
            for (String header : headers)
            {
                dataRow.add(row.get(header));
            }

            // A single H or B reference sends every capture through extractVariablesWithHB;
            // otherwise the resolver extracts from the parsed body. A body of literal null leaves
            // responseObj null and nothing is captured.
            boolean hasHBRef = dataRow.stream()
                    .anyMatch(v -> v != null &&
                            (v.startsWith("<H:") || v.startsWith("<H\"") || v.startsWith("<B:")));

            if (hasHBRef)
            {
                extractVariablesWithHB(dataRow, contextKeyMap, responseMap, result, responseBody);
            }
            else if (responseObj != null)
            {
                resolver.extractAndStoreVariables(dataRow, contextKeyMap, responseObj);
            }
            // Logs the number of capture columns, not the number of non-null values stored.
            LOG.log(System.Logger.Level.INFO,
                    "[ResponseValidate] 已擷取 {0} 個變數。API: {1}",
                    contextKeyMap.size(), summary);
        }

        // === 完整 Schema 驗證 ===
        JsonNode actualJson = objectMapper.readTree(responseBody);
        ResponseSchemaValidator.validate(actualJson, summary, statusCode, apiSpec, "ResponseValidate");
    }

    /**
     * 透過 API spec 檢查指定 summary + statusCode 的回應是否定義為 text/plain。
     * 用於 DataTable 驗證路徑中，在進入 JSON 欄位驗證前跳過純文字回應。
     */
    private boolean isPlainTextResponse(String summary, String statusCode)
    {
        // Any missing input counts as "not plain text", so JSON field validation goes ahead.
        if (apiSpec == null || summary == null || statusCode == null)
        {
            return false;
        }
        ApiOperation operation = apiSpec.findBySummary(summary);
        if (operation == null || operation.getResponses() == null)
        {
            return false;
        }
        // Responses are looked up by the status code string exactly as given, for example "200".
        ApiResponse apiResponse = operation.getResponses().get(statusCode);
        return apiResponse != null && apiResponse.isPlainText();
    }

    /**
     * 檢查指定 summary + statusCode 的回應是否定義了 response schema。
     * <p>
     * 回應內容為空時：有定義則視為失敗，未定義則跳過欄位驗證。
     */
    private boolean hasResponseSchema(String summary, String statusCode)
    {
        // Any missing input counts as "no schema", which makes an empty body pass.
        if (apiSpec == null || summary == null || statusCode == null)
        {
            return false;
        }
        ApiOperation operation = apiSpec.findBySummary(summary);
        if (operation == null || operation.getResponses() == null)
        {
            return false;
        }
        ApiResponse apiResponse = operation.getResponses().get(statusCode);
        return apiResponse != null && apiResponse.getSchema() != null;
    }

    /**
     * 比較兩個數值字串是否在數值語義上相等（BigDecimal compareTo），
     * 避免 String.equals 的型別敏感性（如 "1.0" ≠ "1"）。
     */
    private static boolean numericEquals(String a, String b)
    {
        try
        {
            // Compares values, not scale: "1.0" vs "1" gives compareTo 0, so they are equal.
            // Either string not being a number yields false, which the caller reports as a
            // mismatch.
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * B: 驗證 — 完整 body 比對。
     * <ul>
     *   <li>寫下的預期值含 &amp; → 交由 {@code resolveAndValidate} 比對</li>
     *   <li>預期值本身為 JSON → 嚴格 Jackson tree 比對</li>
     *   <li>預期值為非 JSON → 字串完全比對</li>
     * </ul>
     */
    private void validateBBody(String expected, String actualBody, String summary)
            throws Exception
    {
        if (expected == null || expected.isEmpty())
        {
            return;
        }
        // 先解析變數引用（$varName）
        Object resolvedExpected = resolver.resolveVariable(expected);
        String expectedStr = resolvedExpected != null
                ? resolvedExpected.toString() : "";
        String actualStr = actualBody != null ? actualBody.trim() : "";

        // 寫下的預期值含 & → 交由 resolver 比對（變數值中的 & 不算約束）
        if (expected.contains("&"))
        {
            Object actualValue = actualStr;
            try
            {
                actualValue = objectMapper.readValue(actualStr, Object.class);
            }
            catch (JsonProcessingException e)
            {
                // 非 JSON body 以字串交給 resolver
            }
            // The resolver performs the check and reports any failure itself; its return value is
            // not used.
            resolver.resolveAndValidate(expected, actualValue, "B:", summary);
            return;
        }
        // 先嘗試作為 JSON 嚴格比對
        try
        {
            // JsonNode equality ignores object field order but keeps number types, so 1 and 1.0
            // differ. If the body does not parse, control drops to the string comparison below.
            JsonNode expectedJson = objectMapper.readTree(expectedStr);
            JsonNode actualJson = objectMapper.readTree(actualStr);
            if (!expectedJson.equals(actualJson))
            {
                throw new AssertionError(String.format(
                        "[ResponseValidate] %s.B: 值不匹配。\n" +
                                "  預期: %s\n  實際: %s", summary, expectedStr, actualStr));
            }
            return;
        }
        catch (JsonProcessingException e)
        {
            // 非 JSON — 字串比對
        }
        // The body was trimmed but the expected text was not, so surrounding spaces in the
        // expected value cause a mismatch.
        if (!expectedStr.equals(actualStr))
        {
            throw new AssertionError(String.format(
                    "[ResponseValidate] %s.B: 值不匹配。\n" +
                            "  預期: %s\n  實際: %s", summary, expectedStr, actualStr));
        }
    }

    /**
     * Extracts a header name from "H:X-Id" or "H\"X-Id\"", giving "X-Id" in both cases. The length
     * checks reject an empty name ("H:" or "H\"\""), and any other form yields null.
     */
    private String parseHRef(String ref)
    {
        if (ref == null)
        {
            return null;
        }
        if (ref.startsWith("H:") && ref.length() > 2)
        {
            return ref.substring(2);
        }
        if (ref.startsWith("H\"") && ref.endsWith("\"") && ref.length() > 3)
        {
            return ref.substring(2, ref.length() - 1);
        }
        return null;
    }

    /**
     * Returns the first value when a header occurs more than once, and null when it is absent.
     */
    private String getResponseHeaderValue(TestResponse response, String headerName)
    {
        if (response == null || response.getHeaders() == null)
        {
            return null;
        }
        List<String> vals = response.getHeaders().get(headerName);
        return (vals != null && !vals.isEmpty()) ? vals.get(0) : null;
    }

    /**
     * Handles the literal true, false and null before trying JSON. For example, "42" becomes an
     * Integer, while "abc" fails to parse and is kept as the trimmed string.
     */
    private Object parseRawBody(String body)
    {
        if (body == null)
        {
            return null;
        }
        String trimmed = body.trim();
        if ("true".equals(trimmed))
        {
            return true;
        }
        if ("false".equals(trimmed))
        {
            return false;
        }
        if ("null".equals(trimmed))
        {
            return null;
        }
        try
        {
            return objectMapper.readValue(trimmed, Object.class);
        }
        catch (JsonProcessingException e)
        {
            return trimmed;
        }
    }

    /**
     * Each capture cell must start with "<"; the rest is the reference. An H reference stores a
     * header value. Any reference beginning "B:" stores the whole parsed body, and text after "B:"
     * is not used. Anything else is a path looked up by the resolver, which is only possible when
     * the body is a JSON object. A null result is still stored under the key.
     */
    private void extractVariablesWithHB(List<String> dataRow,
                                        Map<Integer, String> contextKeyMap,
                                        Map<String, Object> responseMap,
                                        TestResponse response,
                                        String responseBody)
    {
        for (Map.Entry<Integer, String> entry : contextKeyMap.entrySet())
        {
            int colIndex = entry.getKey();
            String contextKey = entry.getValue();
            String cellValue = colIndex < dataRow.size() ? dataRow.get(colIndex) : null;

            if (cellValue == null || !cellValue.startsWith("<"))
            {
                continue;
            }

            String executionRef = cellValue.substring(1);
            String headerName = parseHRef(executionRef);
            boolean isBRef = executionRef.equals("B:") || executionRef.startsWith("B:");

            Object extractedValue;
            if (headerName != null)
            {
                extractedValue = getResponseHeaderValue(response, headerName);
            }
            else if (isBRef)
            {
                extractedValue = parseRawBody(responseBody);
            }
            else
            {
                if (responseMap != null)
                {
                    extractedValue = resolver.getNestedValue(responseMap, executionRef);
                }
                else
                {
                    extractedValue = null;
                }
            }

            contextSupplier.get().putObject(contextKey, extractedValue);
        }
    }

    /**
     * 遍歷巢狀 JSON 欄位路徑（dot notation）。
     */
    private Object getNestedValue(Object root, String path)
    {
        if (root == null || path == null)
        {
            return null;
        }
        // For "data[0].desc" on {"data":[{"desc":"x"}]}, segments "data[0]" and "desc" go: map get
        // "data", list index 0, map get "desc", giving "x".
        List<String> segments = PathTokenizer.tokenize(path);
        Object current = root;
        for (String segment : segments)
        {
            if (current == null)
            {
                return null;
            }
            int bracketStart = segment.indexOf('[');
            if (bracketStart >= 0)
            {
                String fieldName = segment.substring(0, bracketStart);
                int bracketEnd = segment.indexOf(']', bracketStart);
                if (bracketEnd < 0)
                {
                    return null;
                }
                // A non-numeric index throws NumberFormatException. Only the first bracket pair of
                // a segment is read.
                int index = Integer.parseInt(segment.substring(bracketStart + 1, bracketEnd));

                // An empty field name, as in "[0]", indexes the current value directly, such as a
                // top-level array body.
                if (!fieldName.isEmpty() && current instanceof Map)
                {
                    current = ((Map<?, ?>) current).get(fieldName);
                }

                if (!(current instanceof List<?> list))
                {
                    return null;
                }
                // Negative or out-of-range indexes yield null, which the caller compares as "".
                if (index >= 0 && index < list.size())
                {
                    current = list.get(index);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                if (current instanceof Map)
                {
                    current = ((Map<?, ?>) current).get(segment);
                }
                else
                {
                    return null;
                }
            }
        }
        return current;
    }
}
