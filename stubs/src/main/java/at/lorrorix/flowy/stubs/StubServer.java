// Stand-in for the remote services: the HTTP server that holds every stand-in (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * One local HTTP server holding every stand-in of the remote services the service steps call,
 * each below its own path prefix (see README.md, "Stand-ins for the remote services", for the settings that point the
 * program at them). State is kept in memory for as long as the server runs.
 * <p>
 * By hand: {@code java -jar flowy-stubs-<version>-exec.jar [port]} (default 8089).
 */
public final class StubServer implements AutoCloseable {

    private static StubServer shared;

    private final HttpServer server;
    private final Map<String, Stub> stubs = new LinkedHashMap<>();

    public final SlackStub slack = new SlackStub();
    public final TwilioStub twilio = new TwilioStub();
    public final MsGraphStub msGraph = new MsGraphStub();
    public final JiraStub jira = new JiraStub();
    public final ChatCompletionsStub openAi = new ChatCompletionsStub("chatcmpl");
    public final ChatCompletionsStub deepSeek = new ChatCompletionsStub("deepseek");
    public final AnthropicStub anthropic = new AnthropicStub();
    public final PaymentSensePacStub paymentSensePac = new PaymentSensePacStub();
    public final PaymentSenseConnectEStub paymentSenseConnectE = new PaymentSenseConnectEStub();
    public final CloudFrontStub cloudFront = new CloudFrontStub();

    public StubServer(final int port) throws IOException {
        stubs.put("/slack/api", slack);
        stubs.put("/twilio", twilio);
        stubs.put("/ms-login", msGraph.login());
        stubs.put("/ms-graph/v1.0", msGraph);
        stubs.put("/jira", jira);
        stubs.put("/openai/v1", openAi);
        stubs.put("/deepseek", deepSeek);
        stubs.put("/anthropic", anthropic);
        stubs.put("/paymentsense-pac", paymentSensePac);
        stubs.put("/paymentsense-connect-e", paymentSenseConnectE);
        stubs.put("/hub", new HubStub());
        // the AWS SDK addresses CloudFront by its own paths below the endpoint, so it sits at the root
        stubs.put("", cloudFront);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        stubs.forEach((prefix, stub) -> server.createContext(prefix.isEmpty() ? "/" : prefix + "/", http -> {
            final var exchange = new StubExchange(http, prefix);
            try {
                if (!stub.handle(exchange) && !exchange.answered()) {
                    exchange.json(404, Stub.map("error", "The stand-in has no endpoint " + exchange.method() + " " + exchange.path()));
                }
            } catch (final Exception e) {
                if (!exchange.answered()) {
                    exchange.json(500, Stub.map("error", String.valueOf(e)));
                }
            } finally {
                http.close();
            }
        }));
        server.start();
    }

    /** One server per JVM on a free port, started on first use (for tests). */
    public static synchronized StubServer shared() {
        if (shared == null) {
            try {
                shared = new StubServer(0);
            } catch (final IOException e) {
                throw new IllegalStateException("The stand-in server cannot start", e);
            }
        }
        return shared;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8089 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final var server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        final String url = server.url();
        System.out.println("Stand-ins listen on " + url + ". Point the program at them with:");
        System.out.println("  --flowy.slack.url=" + url + "/slack/api --flowy.twilio.url=" + url + "/twilio");
        System.out.println("  --flowy.ms-login.url=" + url + "/ms-login --flowy.ms-graph.url=" + url + "/ms-graph/v1.0");
        System.out.println("  --flowy.openai.url=" + url + "/openai/v1 --flowy.deepseek.url=" + url + "/deepseek");
        System.out.println("  --flowy.anthropic.url=" + url + "/anthropic");
        System.out.println("  credentials: Jira url " + url + "/jira, PaymentSense PAC hostUrl " + url + "/paymentsense-pac,");
        System.out.println("  PaymentSense Connect-E hostUrl " + url + "/paymentsense-connect-e, AWS (CloudFront) host " + url);
    }
}
