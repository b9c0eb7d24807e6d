package ai.dralavik.core.context;

import ai.dralavik.core.http.TestResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 測試場景上下文，儲存單一測試場景執行期間的共享狀態。
 * <p>
 * 包含上一個 HTTP 回應、以及自訂上下文資料，
 * 讓多個 step definitions 之間可以共享資料。
 * </p>
 *
 */
public class ScenarioContext implements ScenarioContextAccessor {

    private TestResponse lastResponse;

    /** 自訂上下文資料，供 step definitions 之間共享使用 */
    private final Map<String, Object> contextData = new HashMap<>();

    /**
     * 取得上一個 HTTP 回應。
     *
     * @return 上一個回應，若尚未執行請求則為 null
     */
    public TestResponse getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(final TestResponse response) {
        this.lastResponse = response;
    }

    /**
     * 清除回應資料。
     */
    public void clear() {
        // Only the response is dropped here. contextData is kept, unlike reset(), so data shared
        // between steps outlives a clear().
        this.lastResponse = null;
    }

    /**
     * 重置所有資料（回應與自訂上下文），用於場景之間的清理。
     */
    public void reset() {
        this.lastResponse = null;
        this.contextData.clear();
    }

    /**
     * 以字串型別儲存自訂資料。
     *
     * @param key   資料鍵值
     * @param value 資料值
     */
    public void put(final String key, final String value) {
        // Writes to the same map as putObject, so a later putObject with the same key replaces
        // this string, and the reverse.
        contextData.put(key, value);
    }

    @Override
    public void putObject(final String key, final Object value) {
        contextData.put(key, value);
    }

    @Override
    public Object get(final String key) {
        return contextData.get(key);
    }
}
