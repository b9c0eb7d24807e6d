/*
 * Runs one end-to-end scenario against a self-contained setup. main builds the configuration from
 * example/isa.yml with system-property overrides, reads the API spec and one schema per configured
 * data source, creates the tables in an in-memory H2 database, and starts an in-process HTTP
 * server whose only handler, createOrder, writes to that same database. It then runs the library's
 * steps in a fixed order through one ScenarioContext: fix the time, insert a user, call "Create
 * order", check the JSON answer, check that one order row exists and another does not, and clean
 * both tables. Values such as userId and orderId pass between steps only through that context, so
 * each step depends on the ones before it.
 */
import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.http.TestResponse;
import ai.dralavik.core.instruction.ApiCall;
import ai.dralavik.core.instruction.DataTableResponseValidate;
import ai.dralavik.core.instruction.EntityNonExistenceValidate;
import ai.dralavik.core.instruction.EntitySetup;
import ai.dralavik.core.instruction.EntityValidate;
import ai.dralavik.core.instruction.JsonResponseValidate;
import ai.dralavik.core.instruction.TimeControl;
import ai.dralavik.core.spec.SpecReaderConfig;
import ai.dralavik.core.spec.api.ApiSpecReader;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.data.EntityDdlReader;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.core.spec.isa.IsaSpecReader;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.cucumber.datatable.DataTable;
import io.cucumber.datatable.DataTableTypeRegistry;
import io.cucumber.datatable.DataTableTypeRegistryTableConverter;
import io.cucumber.docstring.DocString;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A test suite's glue in one file: it reads example/isa.yml and the specs beside it, hands the
 * library an H2 connection provider, a scenario context and an HTTP adapter, and runs one scenario
 * against a small in-process HTTP server that stands in for the service under test.
 */
public class Example {

    /**
     * Shared Jackson mapper, used only by createOrder to read the request body and to write the
     * JSON answer.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Each call opens a new connection to the named in-memory H2 database. DB_CLOSE_DELAY=-1 keeps
     * that database alive after its last connection closes, so the tables created in main are
     * still there for the handler and for the steps that open their own connections. The checked
     * SQLException is wrapped because a Function cannot throw it.
     */
    private static final Function<String, Connection> CONNECTIONS = name -> {
        try {
            return DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    };

    public static void main(String[] args) throws Exception {
        SpecReaderConfig config = new SpecReaderConfig();
        // System-property overrides are applied after the YAML config, so they take precedence
        // over it.
        config.applyIsaConfig(new IsaSpecReader("example/isa.yml").read().getConfig());
        config.applySystemPropertyOverrides();
        ApiSpec apiSpec = new ApiSpecReader(config.getApiConfig()).read();
        List<DatabaseSchema> schemas = new ArrayList<>();
        // Each data source entry is copied into an IsaDataSourceConfig, the type EntityDdlReader
        // takes, and schemas keeps the order of config.getDataSources().
        for (SpecReaderConfig.DataSourceEntry entry : config.getDataSources()) {
            IsaDataSourceConfig source = new IsaDataSourceConfig();
            source.setName(entry.getName());
            source.setResourcePath(entry.getResourcePath());
            source.setDbType(entry.getDbType());
            schemas.add(new EntityDdlReader(source).read());
        }
        // The first schema is treated as the shop database and its cleanup plan is used at the
        // end, so the order of data sources in the config matters here.
        DatabaseSchema shop = schemas.get(0);
        try (Connection conn = CONNECTIONS.apply("shop"); Statement st = conn.createStatement()) {
            // The script is split on every semicolon and blank pieces, such as the text after the
            // last semicolon, are skipped, so no single statement may contain a semicolon of its
            // own.
            for (String sql : Files.readString(Path.of("example/specs/data/schema.sql")).split(";")) {
                if (!sql.isBlank()) st.execute(sql);
            }
        }

        // Port 0 lets the system pick a free port, which is then read back from the bound address
        // to build baseUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context path matches every request path that starts with it, so any path under /users/
        // reaches createOrder, which checks the path shape itself.
        server.createContext("/users/", Example::createOrder);
        server.start();
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpClient client = HttpClient.newHttpClient();
        // The library hands over a host-less path and raw query parameters. The adapter prefixes
        // baseUrl and appends each parameter URL-encoded, the first after "?" and the rest after
        // "&"; for example, {q=a b, n=2} becomes ?q=a+b&n=2.
        HttpClientAdapter http = request -> {
            StringBuilder url = new StringBuilder(baseUrl + request.getUrl());
            String sep = "?";
            for (var query : request.getQueryParams().entrySet()) {
                url.append(sep).append(URLEncoder.encode(query.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(query.getValue(), StandardCharsets.UTF_8));
                sep = "&";
            }
            // A null body is sent as noBody rather than as an empty string, and the method string
            // is passed through unchanged.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.toString())).method(request.getMethod(),
                    request.getBody() == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(request.getBody()));
            request.getHeaders().forEach(builder::header);
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            return new TestResponse(response.statusCode(), response.headers().map(), response.body());
        };

        ScenarioContext context = new ScenarioContext();
        // The resolver reads the context through a supplier, and every step below gets the same
        // context, so a value stored by one step is visible to the next.
        ISAFeatureArgumentResolver resolver = new ISAFeatureArgumentResolver(() -> context);
        try {
            // The time is fixed before the setup step so that @time(now) in the user row resolves
            // against this instant and not the real clock.
            new TimeControl(resolver).setTime("@time(2024-05-01T09:00:00Z)");
            System.out.println("time set:         $now = " + resolver.getNow());
            // The user must exist before the call, because the handler answers 404 for an unknown
            // id. $userId in the later tables is read from the context under userId, which this
            // step fills.
            new EntitySetup(resolver, schemas, CONNECTIONS).setup("user",
                    table("| name | createdAt  | >userId |", "| ann  | @time(now) | <id     |"));
            System.out.println("user set up:      $userId = " + context.get("userId"));
            new ApiCall(resolver, () -> context, http, apiSpec, config.getTimeFormat()).invokeWithActor(
                    table("| id      | item | quantity | >orderId |", "| $userId | book | 2        | <orderId |"),
                    "Create order", () -> "token-of-ann");
            System.out.println("order created:    HTTP " + context.getLastResponse().getStatus() + ", $orderId = " + context.get("orderId"));
            // $orderId and &between(1,5) are bare expressions, so a quantity of 2 passes. status
            // must equal "new", a value createOrder reads back from the table rather than setting
            // itself.
            new JsonResponseValidate(new DataTableResponseValidate(resolver, () -> context, apiSpec)).validate("Create order", "201",
                    DocString.create("{\"orderId\": $orderId, \"item\": \"book\", \"quantity\": &between(1,5), \"status\": \"new\"}"));
            System.out.println("answer checked:   " + context.getLastResponse().getBody());
            new EntityValidate(resolver, schemas, CONNECTIONS).assertExists("order",
                    table("| id       | userId  | item | quantity |", "| $orderId | $userId | book | 2        |"));
            System.out.println("order row found:  orders.id = " + context.get("orderId"));
            // Uses the same user with an item that was never ordered, so this check passes only if
            // no such row exists.
            new EntityNonExistenceValidate(resolver, schemas, CONNECTIONS).assertNotExists("order",
                    table("| userId  | item |", "| $userId | pen  |"));
            System.out.println("no pen ordered:   ok");
            // Foreign-key checks are switched off before the per-table deletes and back on after
            // them, so the tables can be cleared in any order. The final count over both tables
            // gives the rows left, 0 when cleanup worked.
            try (Connection conn = CONNECTIONS.apply("shop"); Statement st = conn.createStatement()) {
                var plan = shop.getCleanupPlan();
                for (String sql : plan.getDisableFkSql()) st.execute(sql);
                for (String[] sqls : plan.getTableCleanupSql().values()) for (String sql : sqls) st.execute(sql);
                for (String sql : plan.getEnableFkSql()) st.execute(sql);
                ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM users) + (SELECT COUNT(*) FROM orders)");
                rs.next();
                System.out.println("cleaned up:       rows left = " + rs.getInt(1));
            }
        } catch (Exception | AssertionError e) {
            System.out.println("FAILED: " + e);
            System.exit(1);
        } finally {
            server.stop(0);
        }
    }

    /** POST /users/{id}/orders: stores the order for an existing user and answers with it. */
    private static void createOrder(HttpExchange exchange) throws java.io.IOException {
        // For /users/42/orders the split gives ["", "users", "42", "orders"], so the id is
        // parts[2] and a valid path has exactly 4 parts.
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status;
        String body;
        try (Connection conn = CONNECTIONS.apply("shop")) {
            // The id is parsed before the method and length checks. A non-numeric id such as
            // /users/x/orders therefore throws NumberFormatException and is answered 400 by the
            // catch below, not 404.
            long userId = Long.parseLong(parts[2]);
            JsonNode order = JSON.readTree(exchange.getRequestBody());
            PreparedStatement user = conn.prepareStatement("SELECT id FROM users WHERE id = ?");
            user.setLong(1, userId);
            // A method other than POST, a path without exactly 4 parts, or an id with no users row
            // all get 404 with the same message.
            if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 4 || !user.executeQuery().next()) {
                status = 404;
                body = "{\"message\": \"no such user\"}";
            } else {
                // RETURN_GENERATED_KEYS lets the new order id be read back. status is not set by
                // this insert, so the answer reports whatever the table supplies.
                PreparedStatement insert = conn.prepareStatement(
                        "INSERT INTO orders (user_id, item, quantity) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
                insert.setLong(1, userId);
                insert.setString(2, order.path("item").asText());
                insert.setInt(3, order.path("quantity").asInt());
                insert.executeUpdate();
                ResultSet keys = insert.getGeneratedKeys();
                keys.next();
                PreparedStatement select = conn.prepareStatement(
                        "SELECT id, user_id, item, quantity, status FROM orders WHERE id = ?");
                select.setLong(1, keys.getLong(1));
                ResultSet row = select.executeQuery();
                row.next();
                status = 201;
                body = JSON.writeValueAsString(java.util.Map.of("orderId", row.getLong(1), "userId", row.getLong(2),
                        "item", row.getString(3), "quantity", row.getInt(4), "status", row.getString(5)));
            }
        } catch (SQLException | RuntimeException e) {
            // Double quotes in the error message become single quotes so that the hand-built JSON
            // string stays valid.
            status = 400;
            body = "{\"message\": \"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The headers, with the fixed body length, must be sent before the body is written; close
        // then ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static DataTable table(String... rows) {
        List<List<String>> cells = new ArrayList<>();
        for (String row : rows) {
            // Each row is trimmed and its outer pipes are dropped, then split on "|" with limit -1
            // so that empty cells are kept; "| a |  |" gives ["a", ""].
            String inner = row.trim().substring(1, row.trim().length() - 1);
            cells.add(Arrays.stream(inner.split("\\|", -1)).map(String::trim).toList());
        }
        return DataTable.create(cells, new DataTableTypeRegistryTableConverter(new DataTableTypeRegistry(Locale.ENGLISH)));
    }
}
