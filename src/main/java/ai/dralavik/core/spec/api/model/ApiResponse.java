package ai.dralavik.core.spec.api.model;

/**
 * One response of an operation; schema comes from its application/json content.
 */
public class ApiResponse {

    /**
     * Kept as text, so it compares directly with status strings such as "201" given by callers.
     */
    private String statusCode;
    private String description;
    private String contentType;
    private ApiSchema schema;

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ApiSchema getSchema() {
        return schema;
    }

    public void setSchema(ApiSchema schema) {
        this.schema = schema;
    }

    /**
     * True when the response is declared as text/plain, with or without parameters.
     */
    public boolean isPlainText() {
        // Prefix match, so "text/plain; charset=utf-8" counts too; the match is case-sensitive and
        // a null content type gives false.
        return contentType != null && contentType.startsWith("text/plain");
    }
}
