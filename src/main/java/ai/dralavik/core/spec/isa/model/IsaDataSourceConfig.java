/*
 * Binds one data source entry through Jackson. @JsonProperty maps the snake_case keys
 * resource_path, project_path and db_type, while name binds by its own field name.
 */
package ai.dralavik.core.spec.isa.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of config.data.source: a named DDL spec folder and its database type.
 */
public class IsaDataSourceConfig {

    private String name;
    @JsonProperty("resource_path")
    private String resourcePath;
    @JsonProperty("project_path")
    private String projectPath;
    /**
     * TestSupport.readSchema sets this to the same value as name and uses db/ plus that value as
     * resourcePath.
     */
    @JsonProperty("db_type")
    private String dbType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
