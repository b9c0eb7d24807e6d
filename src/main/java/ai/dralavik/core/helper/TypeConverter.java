/*
 * Converts values coming from data tables and from the resolver into the Java types a column
 * expects, and converts values coming back from JDBC. convertToColumnType picks a target from the
 * column type name and returns its input unchanged whenever it cannot convert, leaving the
 * database to reject it. toJdbcValue then maps java.time values to java.sql types for binding.
 * normalizeJdbcValue maps JDBC results back to java.time, so that they compare equal to converted
 * expected values.
 */
package ai.dralavik.core.helper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.UUID;

/**
 * 型別轉換工具：JDBC 綁定前將 DataTable 值轉為欄位型別，比較前將 JDBC 結果正規化。
 * <p>
 * 無法轉換的值原樣回傳，由資料庫回報型別不符。
 * </p>
 */
public final class TypeConverter {

    private TypeConverter() {
        // 工具類別
    }

    /**
     * 依欄位型別（轉大寫、去除 {@code (…)} 參數）轉換值。
     * <p>
     * 來源可為數字、文字（ISO 格式，日期時間可用空白取代 {@code T}），
     * 以及 resolver 產生的 {@code ZonedDateTime}（取其本身時區的日期與時間；TIMESTAMPTZ 保留同一時刻）、{@code LocalDate}、{@code LocalTime}。
     * </p>
     *
     * @param value      原始值，null 時原樣回傳
     * @param columnType 欄位型別，null 時原樣回傳
     * @return 轉換後的值；無法轉換時為原始值
     */
    public static Object convertToColumnType(final Object value, final String columnType) {
        if (value == null || columnType == null) {
            return value;
        }
        // Parameters are stripped, so VARCHAR(255) and numeric(10, 2) match as VARCHAR and
        // NUMERIC.
        final String type = columnType.toUpperCase().replaceAll("\\(.*?\\)", "").trim();
        final String text = value.toString().trim();
        try {
            switch (type) {
                case "INT", "INTEGER", "SMALLINT", "TINYINT", "BIGINT", "SERIAL", "BIGSERIAL":
                    // longValueExact accepts "2.0" as 2 but throws for "2.5" or for a value beyond
                    // the long range, and the catch then returns the original value.
                    return new BigDecimal(text).longValueExact();
                case "DECIMAL", "NUMERIC":
                    return new BigDecimal(text);
                case "REAL", "FLOAT", "DOUBLE":
                    return Double.valueOf(text);
                case "BOOLEAN", "BOOL", "BIT":
                    // Only true and false (in any case) and 1 and 0 are recognised; any other text
                    // is returned unchanged.
                    if ("true".equalsIgnoreCase(text) || "1".equals(text)) return Boolean.TRUE;
                    if ("false".equalsIgnoreCase(text) || "0".equals(text)) return Boolean.FALSE;
                    return value;
                case "DATE":
                    return toLocalDateTime(value).toLocalDate();
                case "TIMESTAMP", "DATETIME", "DATETIME2":
                    return toLocalDateTime(value);
                case "TIMESTAMPTZ", "DATETIMEOFFSET":
                    // A ZonedDateTime keeps its offset and instant. Text with an offset parses
                    // directly, and text without one is read as a local date-time in the system
                    // default zone.
                    if (value instanceof ZonedDateTime zdt) return zdt.toOffsetDateTime();
                    try {
                        return OffsetDateTime.parse(text.replace(' ', 'T'));
                    } catch (DateTimeParseException e) {
                        // If this parse also fails, its DateTimeParseException reaches the outer
                        // catch and the original value is returned.
                        return toLocalDateTime(value).atZone(ZoneId.systemDefault()).toOffsetDateTime();
                    }
                case "TIME":
                    if (value instanceof LocalTime) return value;
                    if (value instanceof ZonedDateTime zdt) return toLocalDateTime(zdt).toLocalTime();
                    return LocalTime.parse(text);
                case "UUID":
                    return UUID.fromString(text);
                default:
                    // For other types, a ZonedDateTime becomes ISO text with its offset and any
                    // other value becomes its toString, so a number bound to a text column arrives
                    // as a string.
                    if (value instanceof ZonedDateTime zdt) return zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                    return value.toString();
            }
        } catch (ArithmeticException | IllegalArgumentException | DateTimeParseException e) {
            return value;
        }
    }

    /**
     * 將時間值轉為 LocalDateTime：ZonedDateTime 與帶時區偏移的文字取其本身時區的日期與時間；文字也可為日期或日期時間。
     */
    private static LocalDateTime toLocalDateTime(final Object value) {
        if (value instanceof LocalDateTime ldt) return ldt;
        if (value instanceof ZonedDateTime zdt) return zdt.toLocalDateTime();
        if (value instanceof LocalDate ld) return ld.atStartOfDay();
        final String text = value.toString().trim().replace(' ', 'T');
        // Text of 10 characters or fewer is taken as a bare ISO date and placed at midnight.
        if (text.length() <= 10) return LocalDate.parse(text).atStartOfDay();
        try {
            return LocalDateTime.parse(text);
        } catch (DateTimeParseException e) {
            // Text with an offset keeps its own local date and time; the offset is dropped, not
            // applied.
            return OffsetDateTime.parse(text).toLocalDateTime();
        }
    }

    /**
     * 轉為 JDBC 可綁定的值：{@code LocalDate} → {@code java.sql.Date}、{@code LocalDateTime} → {@code Timestamp}、
     * {@code LocalTime} → {@code java.sql.Time}、{@code ZonedDateTime}/{@code Instant} → 同一時刻的 {@code Timestamp}。
     */
    public static Object toJdbcValue(final Object value) {
        if (value instanceof LocalDate ld) return Date.valueOf(ld);
        if (value instanceof LocalDateTime ldt) return Timestamp.valueOf(ldt);
        if (value instanceof LocalTime lt) return Time.valueOf(lt);
        // The TIMESTAMP case above keeps the zone's wall-clock time, but a ZonedDateTime here
        // keeps its instant.
        if (value instanceof ZonedDateTime zdt) return Timestamp.from(zdt.toInstant());
        if (value instanceof Instant instant) return Timestamp.from(instant);
        return value;
    }

    /**
     * 正規化 JDBC 結果：{@code Timestamp} → {@code LocalDateTime}、{@code java.sql.Date} → {@code LocalDate}、
     * {@code java.sql.Time} → {@code LocalTime}。
     */
    public static Object normalizeJdbcValue(final Object value) {
        // The reverse of toJdbcValue for date and time types. Other values pass through, so
        // numbers and strings are compared as the driver returned them.
        if (value instanceof Timestamp ts) return ts.toLocalDateTime();
        if (value instanceof Date d) return d.toLocalDate();
        if (value instanceof Time t) return t.toLocalTime();
        return value;
    }
}
