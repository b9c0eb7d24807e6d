/*
 * Binds the api part of the config through Jackson. The @JsonProperty names map the snake_case
 * keys resource_path, project_path and time_format onto camelCase fields, and a key missing from
 * the input leaves its field null.
 */
package ai.dralavik.core.spec.isa.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * config.api: where the API specs live and how time values are written.
 */
public class IsaApiConfig {

    /**
     * The test fixture sets this to specs/api before it reads the spec.
     */
    @JsonProperty("resource_path")
    private String resourcePath;
    @JsonProperty("project_path")
    private String projectPath;
    @JsonProperty("time_format")
    private String timeFormat;

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }
}
