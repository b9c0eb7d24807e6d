package ai.dralavik.core.dialect;

import ai.dralavik.core.spec.data.model.TableDefinition;

import java.util.List;

/**
 * 資料庫方言介面，定義 DB 無關的清理操作抽象。
 * <p>
 * 不同資料庫類型（H2、MSSQL、PostgreSQL、MySQL）各自實作此介面，
 * 產生對應的 DELETE、auto-increment 重設、FK 約束切換等 SQL。
 * </p>
 */
public interface DatabaseDialect {

    /**
     * 根據表定義產生清理計畫。
     *
     * @param tables 表定義清單
     * @return 包含所有清理操作的計畫
     */
    CleanupPlan buildCleanupPlan(List<TableDefinition> tables);
}
