/*
 * Builds a DatabaseSchema from one directory holding .sql files and an entity-to-table YAML
 * mapping. read resolves the directory through the context class loader first and as a plain
 * filesystem path second. scanDirectory parses the files in name order, rejects repeated table
 * names and checks that every mapped table was parsed. parseDdl finds each CREATE TABLE header by
 * regex, bounds its body with findMatchingParen, cuts it with splitByTopLevelComma and routes each
 * segment to foreign-key, primary-key or column handling; key constraints only mark columns parsed
 * before them.
 */
package ai.dralavik.core.spec.data;

import ai.dralavik.core.spec.data.model.ColumnDefinition;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.core.spec.data.model.EntityTableMapping;
import ai.dralavik.core.spec.data.model.TableDefinition;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 從 DDL resource 資料夾讀取所有 .sql 檔案，解析為 DatabaseSchema。
 *
 * 資料夾內須包含 entity_to_table_mapping.yml 與至少一個 .sql 檔；
 * 每個 .sql 檔可包含一個或多個 CREATE TABLE。
 *
 * 路徑由 IsaDataSourceConfig.getResourcePath() 提供。
 *
 * 僅處理 CREATE TABLE，忽略其餘語句。解析細節：
 * - 括號邊界：不使用 regex，改用 char-by-char 追蹤 parenthesis depth
 * - 欄位切分：依最外層逗號 split
 * - 對註解做剝除（`.replaceAll("(?m)--.*$", "")`），避免註解被解析成欄位
 */
public class EntityDdlReader {

    private static final System.Logger LOG =
            System.getLogger(EntityDdlReader.class.getName());

    /**
     * Groups 1 to 3 capture an optional schema qualifier and groups 4 to 6 the table name, each in
     * double quotes, square brackets or bare, so captured names never include those delimiters;
     * the match ends just after the body's opening parenthesis. Example: CREATE TABLE IF NOT
     * EXISTS "app".[orders] ( gives group 1 app and group 5 orders.
     */
    private static final Pattern CREATE_TABLE_PATTERN = Pattern.compile(
            "CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?"
            + "(?:(?:\"([^\"]+)\"|\\[([^\\]]+)\\]|(\\w+))\\.)?"
            + "(?:\"([^\"]+)\"|\\[([^\\]]+)\\]|(\\w+))\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    /**
     * Anchored on the closing parenthesis of the body: parseDdl matches it with lookingAt on the
     * text that starts there.
     */
    private static final Pattern TABLE_COMMENT_PATTERN = Pattern.compile(
            "\\)\\s*COMMENT\\s+'([^']*)'", Pattern.CASE_INSENSITIVE);

    private static final Pattern COLUMN_COMMENT_PATTERN = Pattern.compile(
            "COMMENT\\s+'([^']*)'", Pattern.CASE_INSENSITIVE);

    private static final Pattern DEFAULT_PATTERN = Pattern.compile(
            "DEFAULT\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    /**
     * The greedy .+ runs to the last closing parenthesis, so CHECK (a IN (1,2)) yields a IN (1,2)
     * with the nested parentheses kept.
     */
    private static final Pattern CHECK_PATTERN = Pattern.compile(
            "CHECK\\s*\\((.+)\\)", Pattern.CASE_INSENSITIVE);

    private static final Pattern COMPOSITE_PK_PATTERN = Pattern.compile(
            "PRIMARY\\s+KEY\\s*\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 holds the local column list, groups 2 to 4 the referenced table in its three
     * spellings and group 5 the referenced columns; a schema qualifier on the referenced table is
     * matched but not captured.
     */
    private static final Pattern FOREIGN_KEY_PATTERN = Pattern.compile(
            "FOREIGN\\s+KEY\\s*\\(([^)]+)\\)\\s*REFERENCES\\s+"
            + "(?:(?:\"[^\"]+\"|\\[[^\\]]+\\]|\\w+)\\.)?"
            + "(?:\"([^\"]+)\"|\\[([^\\]]+)\\]|(\\w+))\\s*\\(([^)]+)\\)",
            Pattern.CASE_INSENSITIVE);

    private final String resourcePath;
    private final String dataSourceName;
    private final String dbType;

    public EntityDdlReader(IsaDataSourceConfig dataSourceConfig) {
        this.resourcePath = dataSourceConfig.getResourcePath();
        this.dataSourceName = dataSourceConfig.getName() != null ? dataSourceConfig.getName() : "default";
        this.dbType = dataSourceConfig.getDbType();
    }

    /**
     * Never returns null: when no candidate is a directory the schema comes back with only its
     * name and dbType set and no tables.
     */
    public DatabaseSchema read() {
        DatabaseSchema schema = new DatabaseSchema();
        schema.setDataSourceName(dataSourceName);
        schema.setDbType(dbType);

        // 先用 getResources() 找 classpath entry，使用第一個為資料夾者
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> resources = cl.getResources(resourcePath);
            while (resources.hasMoreElements()) {
                URL dirUrl = resources.nextElement();
                // A resource inside a jar yields a non-file URI, so Path.of can throw here; it is
                // caught below and the plain path is tried.
                Path dirPath = Path.of(dirUrl.toURI());
                if (Files.isDirectory(dirPath)) {
                    scanDirectory(dirPath, schema);
                    return schema;
                }
            }
        } catch (IOException | URISyntaxException | FileSystemNotFoundException e) {
            // Classpath lookup failures and an IOException from scanDirectory are only logged
            // before the plain path is tried; IllegalArgumentException from scanDirectory's
            // validation is not caught and reaches the caller.
            LOG.log(System.Logger.Level.WARNING,
                    "Failed to scan DDL files from classpath: " + resourcePath, e);
        }

        // fallback：直接當檔案路徑處理
        Path dirPath = Path.of(resourcePath);
        // A resourcePath that is neither a classpath directory nor a filesystem directory is not
        // an error; the empty schema is returned.
        if (Files.isDirectory(dirPath)) {
            try {
                scanDirectory(dirPath, schema);
            } catch (IOException e) {
                throw new IllegalArgumentException(
                        "Failed to read DDL files from: " + resourcePath, e);
            }
        }
        return schema;
    }

    /**
     * 遍歷指定資料夾下所有 .sql 檔，解析 CREATE TABLE 語句。
     * 每個 .sql 檔可能包含一個或多個 CREATE TABLE。
     */
    private void scanDirectory(Path dirPath, DatabaseSchema schema) throws IOException {
        // 檢查必要的 entity_to_table_mapping.yml
        Path mappingFile = dirPath.resolve("entity_to_table_mapping.yml");
        // A missing mapping file fails before any SQL is read, although the file is only parsed
        // after all tables are collected.
        if (!Files.exists(mappingFile)) {
            throw new IllegalArgumentException(
                    "entity_to_table_mapping.yml not found in: " + dirPath);
        }

        // 遍歷所有 .sql 檔案
        List<Path> sqlFiles = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath, "*.sql")) {
            for (Path file : stream) {
                sqlFiles.add(file);
            }
        }

        if (sqlFiles.isEmpty()) {
            throw new IllegalArgumentException("No .sql files found in: " + dirPath);
        }

        // 排序確保確定性
        sqlFiles.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));

        // A file may contribute zero tables, since parseDdl returns an empty list when no header
        // matches; only a directory with no .sql file at all is rejected.
        for (Path file : sqlFiles) {
            String sql = Files.readString(file, StandardCharsets.UTF_8);
            List<TableDefinition> parsed = parseDdl(sql);
            // 設定 dbType
            parsed.forEach(t -> t.setDbType(dbType));
            schema.getTables().addAll(parsed);
        }

        // 驗證：table_name 不可重複
        Set<String> seenTableNames = new HashSet<>();
        // Names are compared exactly and without the schema qualifier, so app.orders and
        // audit.orders collide while Orders and orders do not.
        for (TableDefinition table : schema.getTables()) {
            if (!seenTableNames.add(table.getTableName())) {
                throw new IllegalArgumentException(
                        "Duplicate table name: " + table.getTableName());
            }
        }

        // 讀取 entity mapping
        try (InputStream is = Files.newInputStream(mappingFile)) {
            schema.setEntityTableMapping(readMapping(is));
        }

        // 檢查 mapping 中的 table 對應是否存在
        Set<String> sqlTableNames = new HashSet<>(seenTableNames);
        // Mapped values pass through IdentifierUtils.stripQuotes before lookup, to compare with
        // parsed names that come from capture groups without quotes or brackets; the lookup itself
        // is case-sensitive.
        Map<String, String> mapping = schema.getEntityTableMapping().asMap();
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String mappedTable = IdentifierUtils.stripQuotes(entry.getValue());
            if (!sqlTableNames.contains(mappedTable)) {
                throw new IllegalArgumentException(
                        "entity_to_table_mapping 中的 table '" + entry.getValue()
                        + "' (entity: " + entry.getKey() + ") 不存在於 SQL 定義中");
            }
        }
    }

    /**
     * Usable on its own for a single DDL string; it does not set dbType and returns an empty list
     * when no CREATE TABLE header matches.
     */
    public List<TableDefinition> parseDdl(String sql) {
        List<TableDefinition> tables = new ArrayList<>();
        Matcher tableMatcher = CREATE_TABLE_PATTERN.matcher(sql);
        while (tableMatcher.find()) {
            String schemaName = tableMatcher.group(1) != null ? tableMatcher.group(1)
                    : tableMatcher.group(2) != null ? tableMatcher.group(2) : tableMatcher.group(3);
            String tableName = tableMatcher.group(4) != null ? tableMatcher.group(4)
                    : tableMatcher.group(5) != null ? tableMatcher.group(5) : tableMatcher.group(6);

            // Extract the body between the outer parentheses
            int bodyStart = tableMatcher.end();
            // bodyStart is just past the opening parenthesis, so bodyStart - 1 points at it and
            // the scan starts at depth 0; an unbalanced body gives -1 and the table is skipped
            // without error.
            int bodyEnd = findMatchingParen(sql, bodyStart - 1);
            if (bodyEnd < 0) continue;

            String body = sql.substring(bodyStart, bodyEnd);
            TableDefinition table = new TableDefinition(tableName);
            table.setSchemaName(schemaName);

            // Check for table-level COMMENT after the body
            String afterBody = sql.substring(bodyEnd, Math.min(bodyEnd + 200, sql.length()));
            // Only 200 characters from the closing parenthesis are inspected and lookingAt needs
            // COMMENT right after it, so ) COMMENT 'orders' is found but not a comment placed
            // after another table option.
            Matcher tableCommentMatcher = TABLE_COMMENT_PATTERN.matcher(afterBody);
            if (tableCommentMatcher.lookingAt()) {
                table.setComment(tableCommentMatcher.group(1));
            }

            // 按最外層的逗號分段解析欄位與表級約束。
            List<String> segments = splitByTopLevelComma(body);
            for (String segment : segments) {
                String trimmed = segment.trim();
                if (trimmed.isEmpty()) continue;

                // 剝除註釋 fragment 後再判斷類型。
                String cleaned = trimmed.replaceAll("(?m)--.*$", "").trim();
                if (cleaned.isEmpty()) continue;

                String upper = cleaned.toUpperCase();
                // INDEX, UNIQUE and CHECK segments are dropped whole, so a table-level UNIQUE
                // (email) does not set the unique flag of email; only the inline UNIQUE keyword
                // does.
                if (upper.startsWith("INDEX ") || upper.startsWith("INDEX(")
                        || upper.startsWith("UNIQUE ") || upper.startsWith("UNIQUE(")
                        || upper.startsWith("CHECK ") || upper.startsWith("CHECK(")) {
                    continue;
                }
                // A CONSTRAINT segment is routed by the key phrase it contains, with FOREIGN KEY
                // tested first; any other CONSTRAINT segment falls through and is discarded inside
                // parseColumn.
                if (upper.startsWith("FOREIGN KEY") || (upper.startsWith("CONSTRAINT") && upper.contains("FOREIGN KEY"))) {
                    applyForeignKey(cleaned, table);
                    continue;
                }
                if (upper.startsWith("PRIMARY KEY") || (upper.startsWith("CONSTRAINT") && upper.contains("PRIMARY KEY"))) {
                    applyCompositePrimaryKey(cleaned, table);
                    continue;
                }

                // 其餘皆視為欄位宣告
                ColumnDefinition col = parseColumn(trimmed);
                if (col != null) {
                    table.getColumns().add(col);
                }
            }

            // 收集主鍵欄位名稱（PRIMARY KEY (...) 已加入者不重複加入，大小寫不計）
            for (ColumnDefinition col : table.getColumns()) {
                // Columns marked inline with PRIMARY KEY or by a SERIAL type are appended after
                // names taken from a table-level PRIMARY KEY clause.
                if (col.isPrimaryKey() && table.getPkColumns().stream().noneMatch(col.getName()::equalsIgnoreCase)) {
                    table.getPkColumns().add(col.getName());
                }
            }

            // 收集可查詢欄位（排除 PK 與高精度時間欄位）
            List<String> queryColumns = new ArrayList<>();
            for (ColumnDefinition col : table.getColumns()) {
                if (!col.isPrimaryKey() && !isHighPrecisionType(col.getType())) {
                    queryColumns.add(col.getName());
                }
            }
            table.setQueryColumns(queryColumns);

            tables.add(table);
        }
        return tables;
    }

    public EntityTableMapping readMapping(InputStream is) throws IOException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        return mapper.readValue(is, EntityTableMapping.class);
    }

    private ColumnDefinition parseColumn(String line) {
        // 剝除行內註解（例如 `id BIGINT PRIMARY KEY, -- 自動編號`）後才解析。
        String cleaned = line.replaceAll("(?m)--.*$", "").trim();
        if (cleaned.isEmpty()) return null;

        // Extract inline COMMENT 'xxx'
        String comment = null;
        // Only the first COMMENT '...' is taken, and it is cut out so its text cannot be read as
        // type or constraint keywords.
        Matcher commentMatcher = COLUMN_COMMENT_PATTERN.matcher(cleaned);
        if (commentMatcher.find()) {
            comment = commentMatcher.group(1);
            cleaned = commentMatcher.replaceFirst("").trim();
        }

        // Parse: first token is column name, second is type, rest are constraints
        String[] tokens = cleaned.split("\\s+", 3);
        // The split limit of 3 only tells whether a name and a type are present; a single-token
        // segment yields no column.
        if (tokens.length < 2) return null;

        String name = tokens[0];
        // Skip if it looks like a constraint keyword
        if (name.equalsIgnoreCase("CONSTRAINT")) return null;

        // rest is cut from cleaned by the name length rather than taken from the tokens, so a type
        // with spaced arguments such as DECIMAL (10, 2) stays whole.
        String rest = cleaned.substring(name.length()).trim();

        // Extract type (may include parenthesized args like VARCHAR(50))
        String type = extractType(rest);
        // Example: price DECIMAL(10,2) NOT NULL DEFAULT 0 gives type DECIMAL(10,2) and constraints
        // NOT NULL DEFAULT 0, so notNull is true and the default is 0.
        String constraints = rest.substring(type.length()).trim();

        ColumnDefinition col = new ColumnDefinition(name, type);
        col.setComment(comment);

        String upperConstraints = constraints.toUpperCase();
        // The flags are plain substring tests on the uppercased constraint text, so a phrase
        // counts wherever it appears, including inside a CHECK or DEFAULT value.
        col.setNotNull(upperConstraints.contains("NOT NULL"));
        // A type ending in SERIAL, such as SERIAL or BIGSERIAL, makes the column both a primary
        // key and auto-increment.
        col.setPrimaryKey(upperConstraints.contains("PRIMARY KEY") ||
                type.toUpperCase().endsWith("SERIAL"));
        col.setUnique(upperConstraints.contains("UNIQUE"));
        col.setAutoIncrement(upperConstraints.contains("IDENTITY") ||
                upperConstraints.contains("AUTO_INCREMENT") ||
                type.toUpperCase().endsWith("SERIAL"));

        // Extract DEFAULT value
        Matcher defaultMatcher = DEFAULT_PATTERN.matcher(constraints);
        if (defaultMatcher.find()) {
            String defaultValue = defaultMatcher.group(1);
            // Remove quotes from string defaults
            if (defaultValue.startsWith("'") && defaultValue.endsWith("'") && defaultValue.length() >= 2) {
                // The length check keeps a lone quote token from reaching substring(1, 0), which
                // would throw; DEFAULT 'active' becomes active.
                defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
            }
            col.setDefaultValue(defaultValue);
        }

        // Extract CHECK constraint
        Matcher checkMatcher = CHECK_PATTERN.matcher(constraints);
        if (checkMatcher.find()) {
            col.setCheckConstraint(checkMatcher.group(1));
        }

        return col;
    }

    /**
     * Each listed name is trimmed and added to pkColumns even when no such column exists; matching
     * columns, compared case-insensitively, are flagged, but columns defined after this segment
     * are not.
     */
    private void applyCompositePrimaryKey(String segment, TableDefinition table) {
        Matcher m = COMPOSITE_PK_PATTERN.matcher(segment);
        if (m.find()) {
            String[] pkColNames = m.group(1).split(",");
            for (String pkColName : pkColNames) {
                String name = pkColName.trim();
                table.getPkColumns().add(name);
                // Mark the column as primary key
                for (ColumnDefinition col : table.getColumns()) {
                    if (col.getName().equalsIgnoreCase(name)) {
                        col.setPrimaryKey(true);
                    }
                }
            }
        }
    }

    private void applyForeignKey(String segment, TableDefinition table) {
        Matcher m = FOREIGN_KEY_PATTERN.matcher(segment);
        if (m.find()) {
            // The whole column list is taken as one name, so only a single-column key can match;
            // FOREIGN KEY (customer_id) REFERENCES sales.customers(id) sets foreignKey
            // customers.id on customer_id, dropping the schema.
            String fkColName = m.group(1).trim();
            String refTable = (m.group(2) != null ? m.group(2) :
                    m.group(3) != null ? m.group(3) : m.group(4)).trim();
            String refCol = m.group(5).trim();
            // Mark the column with foreign key
            for (ColumnDefinition col : table.getColumns()) {
                if (col.getName().equalsIgnoreCase(fkColName)) {
                    col.setForeignKey(refTable + "." + refCol);
                }
            }
        }
    }

    private String extractType(String rest) {
        // Match type like VARCHAR(50), DECIMAL(10,2), BIGINT, etc.
        Pattern typePattern = Pattern.compile("^(\\w+(?:\\s*\\([^)]*\\))?)");
        // The type is a word with an optional parenthesized argument list, so VARCHAR(50) NOT NULL
        // yields VARCHAR(50) and DOUBLE PRECISION yields DOUBLE, leaving PRECISION to the
        // constraints.
        Matcher m = typePattern.matcher(rest);
        if (m.find()) {
            return m.group(1);
        }
        return rest.split("\\s+")[0];
    }

    private boolean isHighPrecisionType(String type) {
        String upper = type.toUpperCase();
        // Prefix tests, so TIMESTAMP(6), DATETIME2 and TIMESTAMPTZ all count; the DATE and TIME
        // tests already cover the DATETIME and TIMESTAMP ones.
        return upper.startsWith("TIMESTAMP") ||
               upper.startsWith("DATETIME") ||
               upper.startsWith("DATE") ||
               upper.startsWith("TIME") ||
               upper.startsWith("INTERVAL");
    }

    /**
     * Find the index of the closing parenthesis matching the opening parenthesis
     * at {@code openParenIndex}.
     * Correctly ignores parentheses inside single-quoted strings and inside {@code --} line
     * comments outside quotes, which are skipped to the end of their line.
     */
    private int findMatchingParen(String sql, int openParenIndex) {
        // Starting at the opening parenthesis, depth becomes 1 there and returns to 0 only at its
        // partner; -1 means the text ended first.
        int depth = 0;
        boolean inSingleQuote = false;
        for (int i = openParenIndex; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // The inner loop stops on the line break and the for loop's increment steps past it,
            // so nothing in the comment affects depth.
            if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-' && !inSingleQuote) {
                while (i < sql.length() && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') i++;
            } else if (c == '\'' && !inSingleQuote) {
                inSingleQuote = true;
            } else if (c == '\'' && inSingleQuote) {
                inSingleQuote = false;
            } else if (!inSingleQuote) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                    if (depth == 0) return i;
                }
            }
        }
        return -1;
    }

    /**
     * 將 BODY 片段（已確認為 CREATE TABLE 的括號內部）依照最外層逗號切割成
     * 獨立的逗號分隔段。會忽略：
     * - 單引號內的逗號
     * - 巢狀括號內的逗號（DECIMAL(10,2)、CHECK(...)、REFERENCES ...(cols)）
     * - 行內註解 `-- ...` 內的逗號
     *
     * 行內註解處理：
     * - 逗號只會在註解外才被當做分隔符。
     * - 註解文字保留在分段內，由呼叫端剝除。
     */
    private List<String> splitByTopLevelComma(String body) {
        List<String> segments = new ArrayList<>();
        int depth = 0;
        boolean inSingleQuote = false;
        boolean inLineComment = false;
        int start = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);

            // Characters inside a comment are skipped but start is not moved, so the comment text
            // stays in the current segment.
            if (inLineComment) {
                if (c == '\n' || c == '\r') {
                    inLineComment = false;
                }
                continue;
            }

            if (c == '-' && i + 1 < body.length() && body.charAt(i + 1) == '-' && !inSingleQuote) {
                inLineComment = true;
                continue;
            }

            if (c == '\'' && !inSingleQuote) {
                inSingleQuote = true;
            } else if (c == '\'' && inSingleQuote) {
                inSingleQuote = false;
            } else if (!inSingleQuote) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth == 0) {
                    // Example: id INT, price DECIMAL(10,2) -- a, b then a newline and , name TEXT
                    // splits into id INT, the price line with its comment, and name TEXT.
                    segments.add(body.substring(start, i));
                    start = i + 1;
                }
            }
        }
        if (start < body.length()) {
            segments.add(body.substring(start));
        }
        return segments;
    }
}
