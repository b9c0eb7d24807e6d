/*
 * Holds a version string, an info object and a set of operations keyed by their summary in
 * insertion order. setOperations replaces the set and addOperations extends it. Both skip
 * operations whose summary is null and throw IllegalArgumentException on a summary already
 * present, so findBySummary maps each summary to at most one operation.
 */
package ai.dralavik.core.spec.api.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiSpec {

    private String openapi;
    private ApiInfo info;
    /**
     * LinkedHashMap keeps insertion order, which getOperations reproduces in the list it returns.
     */
    private Map<String, ApiOperation> operationBySummary = new LinkedHashMap<>();

    public String getOpenapi() {
        return openapi;
    }

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    public ApiInfo getInfo() {
        return info;
    }

    public void setInfo(ApiInfo info) {
        this.info = info;
    }

    public List<ApiOperation> getOperations() {
        return new ArrayList<>(operationBySummary.values());
    }

    public void setOperations(List<ApiOperation> operations) {
        // The map is replaced before the loop runs, so the old operations are gone and a duplicate
        // throws after earlier entries of the new list are already stored.
        operationBySummary = new LinkedHashMap<>();
        for (ApiOperation op : operations) {
            if (op.getSummary() != null) {
                if (operationBySummary.containsKey(op.getSummary())) {
                    throw new IllegalArgumentException(
                            "Duplicate API operation summary: " + op.getSummary());
                }
                operationBySummary.put(op.getSummary(), op);
            }
        }
    }

    public void addOperations(List<ApiOperation> operations) {
        for (ApiOperation op : operations) {
            if (op.getSummary() != null) {
                if (operationBySummary.containsKey(op.getSummary())) {
                    throw new IllegalArgumentException(
                            "Duplicate API operation summary: " + op.getSummary());
                }
                operationBySummary.put(op.getSummary(), op);
            }
        }
    }

    public ApiOperation findBySummary(String summary) {
        return operationBySummary.get(summary);
    }
}
