package ai.dralavik.core.instruction;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.http.TestRequest;
import ai.dralavik.core.http.TestResponse;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.isa.model.IsaApiConfig;
import ai.dralavik.core.spec.api.ApiSpecReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * What a step definition class wires for the API jobs: the spec read from test resources, one
 * scenario context, a resolver over it, and an adapter that records each request and answers
 * with whatever {@link #server} computes from it.
 */
abstract class ApiFixture {

    /**
     * Read once and shared by every test, so tests must not change it.
     */
    static final ApiSpec SPEC = readSpec();

    final ScenarioContext context = new ScenarioContext();
    /**
     * The supplier returns this instance's context, and JUnit makes a new instance for each test.
     */
    final ISAFeatureArgumentResolver resolver = new ISAFeatureArgumentResolver(() -> context);
    final List<TestRequest> sent = new ArrayList<>();
    /**
     * Not final, so answer() can swap it; the adapter reads it on each request.
     */
    Function<TestRequest, TestResponse> server = request -> new TestResponse(200, Map.of(), "");
    final HttpClientAdapter http = request -> {
        // Recorded before answering, so a request shows in sent even if server throws.
        sent.add(request);
        return server.apply(request);
    };
    final DataTableResponseValidate validator = new DataTableResponseValidate(resolver, () -> context, SPEC);

    private static ApiSpec readSpec() {
        IsaApiConfig config = new IsaApiConfig();
        config.setResourcePath("specs/api");
        return new ApiSpecReader(config).read();
    }

    ApiCall apiCall(String timeFormat) {
        return new ApiCall(resolver, () -> context, http, SPEC, timeFormat);
    }

    /** Answers every request with this status, headers and body. */
    void answer(int status, Map<String, List<String>> headers, String body) {
        // Replaces any earlier answer; every later request gets the same response.
        server = request -> new TestResponse(status, headers, body);
    }

    /** Puts a response in the context as a prior call would. */
    void lastResponse(int status, String body) {
        // No request is made, so sent stays empty.
        context.setLastResponse(new TestResponse(status, Map.of(), body));
    }
}
