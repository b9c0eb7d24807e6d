/*
 * Describes one node of a schema tree as a mutable bean. Nesting comes through two fields:
 * properties maps each field name to its child node, and items holds the element node. A tree of
 * any depth is therefore built only through setters. Every field starts null, so callers must
 * null-check before they walk the tree.
 */
package ai.dralavik.core.spec.api.model;

import java.util.List;
import java.util.Map;

/**
 * A schema node; properties are for objects and items for arrays.
 */
public class ApiSchema {

    private String type;
    private String format;
    private String description;
    /**
     * A String whatever the node's type, so a numeric or boolean example is held as its text.
     */
    private String example;
    /**
     * Names of properties that must be present in an object; null when never set.
     */
    private List<String> required;
    /**
     * Allowed values, kept as text; null means no restriction was read.
     */
    private List<String> enumValues;
    private Map<String, ApiSchema> properties;
    private ApiSchema items;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public List<String> getRequired() {
        return required;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<String> enumValues) {
        this.enumValues = enumValues;
    }

    public Map<String, ApiSchema> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, ApiSchema> properties) {
        this.properties = properties;
    }

    public ApiSchema getItems() {
        return items;
    }

    public void setItems(ApiSchema items) {
        this.items = items;
    }
}
