/*
 * Checks a parsed API response against the response schema that an ApiSpec lists for one operation
 * and status code, and fails with a single AssertionError that lists every mismatch. validate
 * looks up the schema by summary and status, returns without error when any link is absent, and
 * then starts validateNode at path $. validateNode switches on the schema type and hands objects
 * and arrays to validateObject and validateArray, which call validateNode again for each property
 * or element. All errors go into one shared list, so a run reports every problem instead of
 * stopping at the first.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiResponse;
import ai.dralavik.core.spec.api.model.ApiSchema;
import ai.dralavik.core.spec.api.model.ApiSpec;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Response Schema 驗證器：驗證 API 回應是否符合 API 規格中定義的 schema。
 *
 * <p>驗證範圍包括：
 * <ul>
 *   <li>型別匹配：schema 定義為 object/array/string/integer/number/boolean，實際回應節點型別是否一致</li>
 *   <li>required 欄位：schema 列舉的 required 欄位，回應中是否存在</li>
 *   <li>未定義欄位：回應中出現 schema properties 未定義的欄位時視為錯誤</li>
 *   <li>陣列元素型別：陣列中每個元素的型別是否符合 items schema 定義</li>
 * </ul>
 */
public class ResponseSchemaValidator {

    /**
     * Used only for the debug message written when a check passes.
     */
    private static final System.Logger LOG = System.getLogger(ResponseSchemaValidator.class.getName());

    /**
     * 驗證 API 實際回應是否符合 spec.yaml 中定義的 schema。
     *
     * <p>若 spec 未定義該 API 或該狀態碼的 schema，則跳過驗證。</p>
     *
     * @param actualJson 實際 API 回應 JSON
     * @param summary    API summary（用於在 ApiSpec 中查找對應操作）
     * @param statusCode HTTP 狀態碼
     * @param apiSpec    載入的 API 規格（可為 null）
     * @param label      日誌識別標籤（如 BDD tag）
     * @throws AssertionError 若回應不符合 schema 定義
     */
    public static void validate(JsonNode actualJson, String summary, String statusCode,
                                ApiSpec apiSpec, String label) {
        // Each absent piece here and below ends the check without error, so an operation or status
        // that the spec does not describe always passes.
        if (apiSpec == null || summary == null || statusCode == null) {
            return;
        }

        ApiOperation operation = apiSpec.findBySummary(summary);
        if (operation == null) {
            return;
        }

        Map<String, ApiResponse> responses = operation.getResponses();
        if (responses == null) {
            return;
        }

        // Status codes are matched as exact string keys, so a response for 200 is checked only if
        // the map has the key "200".
        ApiResponse apiResponse = responses.get(statusCode);
        if (apiResponse == null) {
            return;
        }

        ApiSchema schema = apiResponse.getSchema();
        if (schema == null) {
            return;
        }

        List<String> errors = new ArrayList<>();
        // $ is the root path, and child paths append .name or [index], giving paths such as
        // $.items[2].id.
        validateNode(actualJson, schema, "$", errors);

        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("[%s] API '%s' 回應不符合 schema 定義（status=%s）：\n", label, summary, statusCode));
            for (String err : errors) {
                sb.append("  - ").append(err).append("\n");
            }
            // trim drops the final newline; the message holds one "  - " line per collected error.
            throw new AssertionError(sb.toString().trim());
        }

        LOG.log(System.Logger.Level.DEBUG, "[{0}] Schema 驗證通過。API: {1}, status: {2}", label, summary, statusCode);
    }

    /**
     * 遞迴驗證單一節點是否符合 schema 定義。
     *
     * @param actual   實際回應的 JSON 節點
     * @param schema   對應的 schema 定義
     * @param path     目前路徑（用於錯誤訊息）
     * @param errors   收集錯誤的清單
     */
    private static void validateNode(JsonNode actual, ApiSchema schema, String path,
                                     List<String> errors) {
        // Null and absent values pass at every depth, so a null root or a null array element is
        // never reported.
        if (actual == null || actual.isNull() || actual.isMissingNode()) {
            // 空值或 null 不做驗證
            return;
        }

        String schemaType = schema.getType();
        // Without a type, this node and everything under it go unchecked, even if the schema lists
        // properties or items.
        if (schemaType == null) {
            // 無型別定義，不做型別驗證
            return;
        }

        switch (schemaType) {
            case "object":
                validateObject(actual, schema, path, errors);
                break;
            case "array":
                validateArray(actual, schema, path, errors);
                break;
            case "string":
                if (!actual.isTextual()) {
                    errors.add(String.format("路徑 %s 型別不符：schema 定義為 string，實際為 %s",
                            path, describeNodeType(actual)));
                }
                break;
            case "integer":
                if (!actual.isIntegralNumber()) {
                    errors.add(String.format("路徑 %s 型別不符：schema 定義為 integer，實際為 %s",
                            path, describeNodeType(actual)));
                }
                break;
            case "number":
                // number also accepts integers, because isNumber is true for any numeric node,
                // while integer rejects 1.5 and reports it as number.
                if (!actual.isNumber()) {
                    errors.add(String.format("路徑 %s 型別不符：schema 定義為 number，實際為 %s",
                            path, describeNodeType(actual)));
                }
                break;
            case "boolean":
                if (!actual.isBoolean()) {
                    errors.add(String.format("路徑 %s 型別不符：schema 定義為 boolean，實際為 %s",
                            path, describeNodeType(actual)));
                }
                break;
            default:
                // 未知型別，不做驗證
                break;
        }
    }

    /**
     * 驗證 object 類型節點。
     *
     * <p>檢查項目：</p>
     * <ul>
     *   <li>properties 中列為 required 的欄位是否存在</li>
     *   <li>properties 中定義的子節點是否型別正確（遞迴）</li>
     *   <li>回應中是否含有 properties 未定義的欄位</li>
     * </ul>
     */
    private static void validateObject(JsonNode actual, ApiSchema schema, String path,
                                       List<String> errors) {
        if (!actual.isObject()) {
            errors.add(String.format("路徑 %s 型別不符：schema 定義為 object，實際為 %s",
                    path, describeNodeType(actual)));
            return;
        }

        Map<String, ApiSchema> properties = schema.getProperties();
        // A missing properties map also skips the unknown-field check below, so such an object
        // accepts any fields; an empty map instead flags every field.
        if (properties == null) {
            // 無 properties 定義，跳過欄位級驗證
            return;
        }

        // Required names are checked only while looping over properties, so a required name absent
        // from properties is never reported.
        List<String> requiredFields = schema.getRequired();

        // 驗證每個 property
        for (Map.Entry<String, ApiSchema> entry : properties.entrySet()) {
            String propName = entry.getKey();
            ApiSchema propSchema = entry.getValue();
            JsonNode propNode = actual.get(propName);
            String propPath = path + "." + propName;

            // get returns null for a field the object lacks; an absent field that is not required
            // is accepted without error.
            if (propNode == null || propNode.isMissingNode()) {
                // 欄位缺失
                if (requiredFields != null && requiredFields.contains(propName)) {
                    errors.add(String.format("路徑 %s 缺少必填欄位 '%s'（schema 定義為 %s）",
                            path, propName, propSchema.getType()));
                }
                continue;
            }

            // An explicit null is accepted even for a required field, because the required check
            // runs only when the field is absent.
            if (propNode.isNull()) {
                // null 值不做型別驗證
                continue;
            }

            validateNode(propNode, propSchema, propPath, errors);
        }

        // 回應中 schema 未定義的欄位視為錯誤
        Iterator<String> fieldNames = actual.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if (!properties.containsKey(fieldName)) {
                errors.add(String.format("路徑 %s 包含 schema 未定義的欄位 '%s'", path, fieldName));
            }
        }
    }

    /**
     * 驗證 array 類型節點。
     */
    private static void validateArray(JsonNode actual, ApiSchema schema, String path, List<String> errors) {
        if (!actual.isArray()) {
            errors.add(String.format("路徑 %s 型別不符：schema 定義為 array，實際為 %s",
                    path, describeNodeType(actual)));
            return;
        }

        ApiSchema itemsSchema = schema.getItems();
        // Without items, any array passes whatever its elements are.
        if (itemsSchema == null) {
            // 無 items 定義，不驗證元素型別
            return;
        }

        // Each element is checked against the same items schema, and the errors from all elements
        // are kept.
        for (int i = 0; i < actual.size(); i++) {
            JsonNode element = actual.get(i);
            String elementPath = path + "[" + i + "]";
            validateNode(element, itemsSchema, elementPath, errors);
        }
    }

    /**
     * 描述 JsonNode 的實際型別名稱（用於錯誤訊息）。
     */
    private static String describeNodeType(JsonNode node) {
        if (node == null) return "null";
        if (node.isTextual()) return "string";
        if (node.isIntegralNumber()) return "integer";
        // Decimal nodes that are neither float nor double, such as BigDecimal values, fall through
        // to getNodeType and are reported as NUMBER.
        if (node.isFloat() || node.isDouble()) return "number";
        if (node.isBoolean()) return "boolean";
        if (node.isObject()) return "object";
        if (node.isArray()) return "array";
        if (node.isNull()) return "null";
        return node.getNodeType().toString();
    }
}
