/*
 * Holds one parsed column as a mutable bean: its name and type, four constraint flags, and
 * optional default, check and foreign-key text. The flags are primitive and start false. The
 * String fields start null, which means absent. No check ties fields together, so primaryKey true
 * with notNull false is stored exactly as given.
 */
package ai.dralavik.core.spec.data.model;

/**
 * 列定义
 * <p>
 * 由 EntityDdlReader 从 CREATE TABLE 的列声明解析得到；各方言据此生成清理 SQL。
 */
public class ColumnDefinition {

    private String name;
    private String type;
    private String comment;
    private boolean notNull;
    private boolean primaryKey;
    private boolean unique;
    private boolean autoIncrement;
    /**
     * Default expression kept as text; null when the column declares none.
     */
    private String defaultValue;
    /**
     * Check expression kept as text; null when the column has no CHECK.
     */
    private String checkConstraint;
    /** 外键引用，格式为 "table.column"；无外键时为 null */
    private String foreignKey;

    // ==================== 构造器 ====================

    public ColumnDefinition() {}

    /**
     * Sets only name and type; every flag stays false and every other field stays null until its
     * setter runs.
     */
    public ColumnDefinition(String name, String type) {
        this.name = name;
        this.type = type;
    }

    // ==================== Getters / Setters ====================

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }

    public boolean isNotNull() { return notNull; }
    public void setNotNull(boolean notNull) { this.notNull = notNull; }

    public boolean isPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }

    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }

    public boolean isAutoIncrement() { return autoIncrement; }
    public void setAutoIncrement(boolean autoIncrement) { this.autoIncrement = autoIncrement; }

    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    public String getCheckConstraint() { return checkConstraint; }
    public void setCheckConstraint(String checkConstraint) { this.checkConstraint = checkConstraint; }

    public String getForeignKey() { return foreignKey; }
    public void setForeignKey(String foreignKey) { this.foreignKey = foreignKey; }
}
