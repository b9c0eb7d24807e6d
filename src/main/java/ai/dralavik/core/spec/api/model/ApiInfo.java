/*
 * Plain get/set holder for an API's title, version and description. Nothing is checked or
 * defaulted, so each value stays null until its setter is called.
 */
package ai.dralavik.core.spec.api.model;

/**
 * The info block of an OpenAPI file.
 */
public class ApiInfo {

    private String title;
    private String version;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
