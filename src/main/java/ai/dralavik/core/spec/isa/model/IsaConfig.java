package ai.dralavik.core.spec.isa.model;

/**
 * The config section of isa.yml: api settings and data sources.
 */
public class IsaConfig {

    /**
     * A section absent from the file stays null, so callers must check both.
     */
    private IsaApiConfig api;
    private IsaDataConfig data;

    public IsaApiConfig getApi() {
        return api;
    }

    public void setApi(IsaApiConfig api) {
        this.api = api;
    }

    public IsaDataConfig getData() {
        return data;
    }

    public void setData(IsaDataConfig data) {
        this.data = data;
    }
}
