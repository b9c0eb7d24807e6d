/*
 * Holds one request body as a plain mutable bean: whether it is required, a single content type
 * and its schema. Each field stays false or null until a reader calls its setter.
 */
package ai.dralavik.core.spec.api.model;

/**
 * Request body; contentType is the first listed content type.
 */
public class ApiRequestBody {

    /**
     * Primitive, so a body whose setter never ran reads as not required.
     */
    private boolean required;
    private String contentType;
    private ApiSchema schema;

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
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
}
