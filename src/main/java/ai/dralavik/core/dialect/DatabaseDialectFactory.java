/*
 * Picks a dialect from a database type name, with H2 as the fallback for null or unrecognized
 * names.
 */
package ai.dralavik.core.dialect;

/**
 * 根據資料庫類型字串建立對應的 {@link DatabaseDialect} 實例。
 * <p>
 * 若 {@code dbType} 為 null 或無法辨識，預設使用 {@link H2Dialect}。
 * </p>
 */
public class DatabaseDialectFactory {

    public static DatabaseDialect create(final String dbType) {
        // Checked before the switch, since switching on a null string throws NullPointerException.
        if (dbType == null) {
            return new H2Dialect();
        }
        final DatabaseDialect dialect;
        // Lowercasing makes matching case-insensitive: "SQLServer" yields MssqlDialect, while
        // "oracle" falls through to default.
        switch (dbType.toLowerCase()) {
            case "mssql":
            case "sqlserver":
                dialect = new MssqlDialect();
                break;
            case "postgresql":
            case "postgres":
                dialect = new PostgresDialect();
                break;
            case "mysql":
            case "mariadb":
                dialect = new MysqlDialect();
                break;
            default:
                dialect = new H2Dialect();
                break;
        }
        return dialect;
    }
}
