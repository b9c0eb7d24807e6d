/*
 * Holder for one parameter of an operation: its name, its location in, whether it is required, a
 * description and a schema. required is a primitive and reads false until set, while the other
 * fields stay null.
 */
package ai.dralavik.core.spec.api.model;

/**
 * A path, query or header parameter; in holds where it goes.
 */
public class ApiParameter {

    private String name;
    /**
     * The location is kept as a plain string, with no check against a fixed set of values.
     */
    private String in;
    private boolean required;
    private String description;
    private ApiSchema schema;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ApiSchema getSchema() {
        return schema;
    }

    public void setSchema(ApiSchema schema) {
        this.schema = schema;
    }
}
