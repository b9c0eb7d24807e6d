package ai.dralavik.core.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 測試請求，由 {@code ApiCall} 建構後交給 {@link HttpClientAdapter} 執行。
 * <p>
 * URL 為 spec 路徑（已填入 placeholder，例如 {@code /users/42/orders}），不含 host；
 * 由 adapter 接上 base URL 並對 query 參數做編碼。
 * </p>
 */
public class TestRequest {

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final Map<String, String> queryParams;
    private final String body;

    /**
     * The builder maps are copied, so later builder calls do not change a built request. The
     * getters return these maps themselves, and callers can still change them.
     */
    private TestRequest(final Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.headers = new LinkedHashMap<>(builder.headers);
        this.queryParams = new LinkedHashMap<>(builder.queryParams);
        this.body = builder.body;
    }

    /** 建立 Builder。 */
    public static Builder builder(final String method, final String url) {
        return new Builder(method, url);
    }

    /** HTTP 方法（大寫，例如 GET、POST）。 */
    public String getMethod() { return method; }

    /** 不含 host 的請求路徑。 */
    public String getUrl() { return url; }

    /** 請求標頭，依加入順序排列。 */
    public Map<String, String> getHeaders() { return headers; }

    /** 未編碼的 query 參數，依加入順序排列。 */
    public Map<String, String> getQueryParams() { return queryParams; }

    /** 請求 body，未設定時為 null。 */
    public String getBody() { return body; }

    /**
     * {@link TestRequest} 的 Builder。
     */
    public static class Builder {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> queryParams = new LinkedHashMap<>();
        private String body;

        private Builder(final String method, final String url) {
            this.method = method;
            this.url = url;
        }

        public Builder header(final String name, final String value) {
            // Only one value is kept per name. An equal name (case-sensitive) replaces the earlier
            // value but keeps its original position.
            headers.put(name, value);
            return this;
        }

        public Builder queryParam(final String name, final String value) {
            // Only one value is kept per name. A repeated name replaces the earlier value but
            // keeps its first position.
            queryParams.put(name, value);
            return this;
        }

        public Builder body(final String body) {
            this.body = body;
            return this;
        }

        public TestRequest build() {
            return new TestRequest(this);
        }
    }
}
