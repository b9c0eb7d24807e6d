package ai.dralavik.core.http;

/**
 * HTTP 客戶端適配器介面，定義執行測試請求的抽象契約。
 * <p>
 * 實作此介面可支援不同的 HTTP 函式庫。
 * </p>
 *
 */
public interface HttpClientAdapter {

    /**
     * 執行 HTTP 請求並返回回應。
     *
     * @param request 待執行的測試請求
     * @return TestResponse 該次請求的回應
     * @throws Exception 若請求失敗或發生錯誤
     */
    TestResponse execute(TestRequest request) throws Exception;
}
