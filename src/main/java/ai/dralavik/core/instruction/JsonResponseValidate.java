/*
 * Parses an expected JSON response body, flattens it into parallel header and value lists, and
 * passes them with the summary and status code to the data-table validator.
 */
package ai.dralavik.core.instruction;

import io.cucumber.docstring.DocString;

import java.util.ArrayList;
import java.util.List;

public class JsonResponseValidate {

    private final DataTableResponseValidate delegate;

    public JsonResponseValidate(DataTableResponseValidate delegate) {
        this.delegate = delegate;
    }

    public void validate(String summary, String statusCode, DocString docString) throws Exception {
        if (docString == null) {
            // Without a body, the delegate gets null for both lists rather than lists.
            delegate.validate(summary, statusCode, null, null);
            return;
        }
        DralaVikJsonParser parser = new DralaVikJsonParser(docString.getContent());
        DralaVikJsonParser.SfNode root = parser.parse();
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();
        JsonToDataTableConverter.flatten(root, headers, values);

        delegate.validate(summary, statusCode, headers, values);
    }
}
