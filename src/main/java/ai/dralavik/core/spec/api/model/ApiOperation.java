/*
 * Mutable holder for one operation read from the API spec: its path, method, descriptive texts,
 * tags, parameters, request body and responses. Setters store the given references without
 * copying, and getters return them as stored, so lists and maps are shared with whoever passed
 * them in. Any field left unset is null rather than empty.
 */
package ai.dralavik.core.spec.api.model;

import java.util.List;
import java.util.Map;

/**
 * One HTTP method on one path; responses are keyed by status code, e.g. "200".
 */
public class ApiOperation {

    /**
     * The spec path may contain placeholders, which are filled in before a request is sent, as in
     * /users/42/orders.
     */
    private String path;
    private String method;
    private String summary;
    private String description;
    private String operationId;
    private List<String> tags;
    private List<ApiParameter> parameters;
    private ApiRequestBody requestBody;
    private Map<String, ApiResponse> responses;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<ApiParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ApiParameter> parameters) {
        this.parameters = parameters;
    }

    public ApiRequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(ApiRequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, ApiResponse> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, ApiResponse> responses) {
        this.responses = responses;
    }
}
