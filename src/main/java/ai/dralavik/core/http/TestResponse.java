package ai.dralavik.core.http;

import java.util.List;
import java.util.Map;

/**
 * 測試回應，由 {@link HttpClientAdapter} 回傳並存入 {@code ScenarioContext}。
 * <p>
 * 標頭以 adapter 傳入的 map 原樣保存，查詢時直接對該 map 呼叫 {@code get}。
 * </p>
 */
public class TestResponse {

    private final int status;
    private final Map<String, List<String>> headers;
    private final String body;

    public TestResponse(final int status, final Map<String, List<String>> headers, final String body) {
        this.status = status;
        // The map is kept as given and not copied. Whether lookups ignore case depends on the map
        // the adapter passes.
        this.headers = headers;
        this.body = body;
    }

    /** HTTP 狀態碼。 */
    public int getStatus() { return status; }

    /** 回應標頭（名稱 → 值清單）。 */
    public Map<String, List<String>> getHeaders() { return headers; }

    /** 回應 body，可能為 null。 */
    public String getBody() { return body; }
}
