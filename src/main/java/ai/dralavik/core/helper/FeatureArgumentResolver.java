package ai.dralavik.core.helper;

/**
 * Feature Step 參數解析委派介面。
 * <p>
 * 將解析策略（變數解析、參數驗證、值比較）委派給實作類別。
 * </p>
 *
 */
public interface FeatureArgumentResolver {

    /**
     * 解析 feature 變數名稱（例如 {@code varName -> varValue}）。
     *
     * @param varName feature 變數名稱
     * @return 已解析的變數值
     */
    Object resolveVariable(String varName);

    /**
     * 解析並驗證 feature 參數。
     *
     * @param expectedValue  預期值（可能包含變數或約束）
     * @param actualValue    待驗證的值
     * @param fieldName      欄位名稱（用於錯誤訊息）
     * @param entityName     實體名稱（用於錯誤訊息）
     * @return 已驗證的值
     */
    Object resolveAndValidate(String expectedValue, Object actualValue,
                               String fieldName, String entityName);

    /**
     * 比較兩個已解析的參數值是否相等。
     *
     * @param expectedValue 定義中或變數中的值
     * @param capturedValue 呼叫端傳入的引數值
     * @return {@code true} 若兩值相等
     */
    boolean valuesEqual(Object expectedValue, Object capturedValue);
}
