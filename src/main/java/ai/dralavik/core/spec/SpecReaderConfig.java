/*
 * Holds the settings a spec reader works from: the ISA file path, the API config, a time format
 * and a list of data sources. Values are layered in steps: field defaults first, then
 * applyIsaConfig copies values out of a parsed IsaConfig, then applySystemPropertyOverrides fills
 * gaps from JVM system properties. Calling them in the other order would let applyIsaConfig
 * replace the data sources the property step added.
 */
package ai.dralavik.core.spec;

import ai.dralavik.core.spec.isa.model.IsaApiConfig;
import ai.dralavik.core.spec.isa.model.IsaConfig;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;

import java.util.ArrayList;
import java.util.List;

public class SpecReaderConfig {

    private String isaPath = "isa.yml";
    private IsaApiConfig apiConfig;
    private String timeFormat;
    /**
     * Starts empty; applySystemPropertyOverrides treats an empty list as "nothing configured" and
     * adds a default entry.
     */
    private List<DataSourceEntry> dataSources = new ArrayList<>();

    public String getIsaPath() {
        return isaPath;
    }

    public void setIsaPath(String isaPath) {
        this.isaPath = isaPath;
    }

    public IsaApiConfig getApiConfig() {
        // When no config was set, each call builds a new default object with only resourcePath
        // "specs/api", so changes made to that returned object are not kept.
        if (apiConfig != null) {
            return apiConfig;
        }
        IsaApiConfig defaultConfig = new IsaApiConfig();
        defaultConfig.setResourcePath("specs/api");
        return defaultConfig;
    }

    public void setApiConfig(IsaApiConfig apiConfig) {
        this.apiConfig = apiConfig;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public List<DataSourceEntry> getDataSources() {
        return dataSources;
    }

    /**
     * Apply ISA config values to this SpecReaderConfig.
     * ISA config has priority over built-in defaults.
     */
    public void applyIsaConfig(IsaConfig isaConfig) {
        if (isaConfig == null) {
            return;
        }
        if (isaConfig.getApi() != null) {
            this.apiConfig = isaConfig.getApi();
            // timeFormat is replaced only when the ISA api block gives one, so an earlier
            // setTimeFormat value survives a null there, while apiConfig itself is replaced
            // whenever the api block exists.
            if (isaConfig.getApi().getTimeFormat() != null) {
                this.timeFormat = isaConfig.getApi().getTimeFormat();
            }
        }
        if (isaConfig.getData() != null && isaConfig.getData().getSource() != null) {
            // Replaces the list wholesale instead of merging. An ISA source list that is present
            // but empty leaves dataSources empty, which later triggers the default entry.
            this.dataSources = new ArrayList<>();
            for (IsaDataSourceConfig src : isaConfig.getData().getSource()) {
                DataSourceEntry entry = new DataSourceEntry();
                entry.name = src.getName();
                entry.resourcePath = src.getResourcePath();
                entry.projectPath = src.getProjectPath();
                entry.dbType = src.getDbType();
                this.dataSources.add(entry);
            }
        }
    }

    /**
     * Apply System Properties as final overrides.
     * Only non-null/non-blank values override previously set values.
     */
    public void applySystemPropertyOverrides() {
        String sysPropDbType = System.getProperty("dralavik.db_type");
        String sysPropDataPath = System.getProperty("dralavik.data_path");

        // Example: no sources, dralavik.data_path unset and dralavik.db_type set gives one entry
        // named "default" with resourcePath "specs/data" and dbType taken from that property. In
        // this branch a blank property counts as unset.
        if (dataSources.isEmpty()) {
            // If no dataSources configured, create a default one
            DataSourceEntry defaultEntry = new DataSourceEntry();
            defaultEntry.name = "default";
            defaultEntry.resourcePath = sysPropDataPath != null && !sysPropDataPath.isBlank()
                    ? sysPropDataPath : "specs/data";
            defaultEntry.dbType = (sysPropDbType != null && !sysPropDbType.isBlank())
                    ? sysPropDbType : null;
            dataSources.add(defaultEntry);
        } else if (sysPropDbType != null && !sysPropDbType.isBlank()) {
            // Apply dbType override to existing entries that don't have an explicit dbType
            for (DataSourceEntry entry : dataSources) {
                // When sources already exist, dralavik.data_path is ignored. Only entries with a
                // null or blank dbType take the property, so explicit values win.
                if (entry.dbType == null || entry.dbType.isBlank()) {
                    entry.dbType = sysPropDbType;
                }
            }
        }
    }

    /**
     * Data source entry matching ISA data.source[] structure.
     */
    public static class DataSourceEntry {
        /**
         * The enclosing class assigns these fields directly, bypassing the setters.
         */
        private String name;
        private String resourcePath;
        private String projectPath;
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
}
