package ai.dralavik.core.context;

/**
 * 存取自訂的場景上下文資料，供 step definitions 之間共享資料。
 * <p>
 * 提供寫入（{@link #putObject}）與讀取（{@link #get}）的介面。
 * </p>
 *
 */
public interface ScenarioContextAccessor {

    /**
     * 儲存任意型別的自訂資料。
     *
     * @param key   資料鍵值
     * @param value 資料值
     */
    void putObject(String key, Object value);

    /**
     * 取得指定鍵值的自訂資料。
     *
     * @param key   資料鍵值
     * @return 對應的值，若不存在則為 null
     */
    Object get(String key);
}
