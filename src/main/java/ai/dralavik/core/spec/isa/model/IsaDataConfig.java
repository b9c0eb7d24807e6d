/*
 * Binds the data part of the config: a permission string and the list of source entries. Each
 * field stays null when its key is absent.
 */
package ai.dralavik.core.spec.isa.model;

import java.util.List;

/**
 * config.data: the permission mode and the data sources.
 */
public class IsaDataConfig {

    private String permission;
    private List<IsaDataSourceConfig> source;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public List<IsaDataSourceConfig> getSource() {
        return source;
    }

    public void setSource(List<IsaDataSourceConfig> source) {
        this.source = source;
    }
}
