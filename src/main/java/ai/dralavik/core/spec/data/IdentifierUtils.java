package ai.dralavik.core.spec.data;

/**
 * SQL 識別字引號工具。
 * <p>
 * 支援三種引號形式：{@code "name"}（PostgreSQL）、{@code `name`}（MySQL / MariaDB）
 * 與 {@code [name]}（SQL Server）。H2 不加引號，因 H2 會將未加引號的名稱轉為大寫，
 * 而 DDL reader 保留名稱原本的寫法。
 * </p>
 */
public final class IdentifierUtils {

    private IdentifierUtils() {
        // 工具類別
    }

    /**
     * 移除一組外層引號（{@code "…"}、{@code `…`} 或 {@code […]}）；其餘（含 null）原樣回傳。
     */
    public static String stripQuotes(final String name) {
        // Only one outer pair is removed, so ""a"" becomes "a"; a mismatched pair such as "a] is
        // left as is.
        return isQuoted(name) ? name.substring(1, name.length() - 1) : name;
    }

    /**
     * 依資料庫類型（不分大小寫）為識別字加上引號；已加引號的名稱原樣回傳。
     * <ul>
     *   <li>{@code postgresql} / {@code postgres} → {@code "name"}</li>
     *   <li>{@code mysql} / {@code mariadb} → {@code `name`}</li>
     *   <li>{@code mssql} / {@code sqlserver} → {@code [name]}</li>
     *   <li>{@code h2}、null 與其他 → 原樣回傳</li>
     * </ul>
     */
    public static String quoteIdentifier(final String name, final String dbType) {
        // A name already quoted in any of the three styles passes through unchanged, even if the
        // style differs from dbType's.
        if (name == null || dbType == null || isQuoted(name)) {
            return name;
        }
        // Lower-cased with the default locale, so "PostgreSQL" and "postgres" both pick double
        // quotes.
        switch (dbType.toLowerCase()) {
            case "postgresql":
            case "postgres":
                return "\"" + name + "\"";
            case "mysql":
            case "mariadb":
                return "`" + name + "`";
            case "mssql":
            case "sqlserver":
                return "[" + name + "]";
            default:
                return name;
        }
    }

    private static boolean isQuoted(final String name) {
        // A lone quote character cannot be both opener and closer, so names shorter than 2 count
        // as unquoted.
        if (name == null || name.length() < 2) {
            return false;
        }
        final char first = name.charAt(0);
        final char last = name.charAt(name.length() - 1);
        return (first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']');
    }
}
