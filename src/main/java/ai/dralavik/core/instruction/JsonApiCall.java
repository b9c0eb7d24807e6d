package ai.dralavik.core.instruction;

import io.cucumber.docstring.DocString;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Wrapper for invoking an API using a JSON payload.
 * It flattens the JSON payload into header and value lists
 * and delegates to ApiCall.
 */
public class JsonApiCall {

    private final ApiCall delegate;

    public JsonApiCall(ApiCall delegate) {
        this.delegate = delegate;
    }

    public void invokeWithActor(DocString docString, String summary, Supplier<String> tokenProvider) throws Exception {
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();
        parseAndFlatten(docString, headers, values);
        delegate.invokeWithActor(headers, values, summary, tokenProvider);
    }

    public void invokeWithoutActor(DocString docString, String summary) throws Exception {
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();
        parseAndFlatten(docString, headers, values);
        delegate.invokeWithoutActor(headers, values, summary);
    }

    private void parseAndFlatten(DocString docString, List<String> headers, List<String> values) {
        // With no doc string the delegate still runs, with empty header and value lists rather
        // than null.
        if (docString == null) {
            return; // No payload: headers/values remain empty.
        }
        DralaVikJsonParser parser = new DralaVikJsonParser(docString.getContent());
        DralaVikJsonParser.SfNode root = parser.parse();
        // The JSON body is flattened into parallel header and value lists so it can reuse the same
        // path as a data-table call.
        JsonToDataTableConverter.flatten(root, headers, values);
    }
}
