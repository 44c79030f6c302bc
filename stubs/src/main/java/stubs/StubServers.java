// Starts every outside-service stand-in of this module at once, either from the command line
// (main: runs until killed) or in-process for tests (StubServers.start(0)).
package stubs;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * All stand-ins together, on consecutive ports from a base port (base 0: each on a free port), in
 * this order: Pangu, Gallery, OpenAI, IAM, CSS, web search, tool search, search cluster.
 */
public final class StubServers {
    /** Base port used by {@link #main} when none is set. */
    public static final int DEFAULT_PORT = 18080;
    /** Blocked words used by {@link #start(int)} and {@link #main} when none are set. */
    public static final String DEFAULT_BLOCKED = "forbiddenword";

    private PanguStub pangu;
    private GalleryStub gallery;
    private OpenAIStub openAi;
    private IamStub iam;
    private CssStub css;
    private WebSearchStub webSearch;
    private ToolSearchStub toolSearch;
    private SearchClusterStub searchCluster;

    private StubServers() {
    }

    /** Starts everything with default settings: blocked word "forbiddenword", no web-search key, 60-minute tokens. */
    public static StubServers start(int basePort) throws IOException {
        return start(basePort, List.of(DEFAULT_BLOCKED), "", "", 60);
    }

    /** Starts everything; if one service cannot start, the ones already started are stopped again. */
    public static StubServers start(int basePort, Collection<String> blockedWords, String webSearchUser,
                                    String webSearchAppKey, int iamLifetimeMinutes) throws IOException {
        StubServers s = new StubServers();
        try {
            s.pangu = new PanguStub(port(basePort, 0), blockedWords);
            s.gallery = new GalleryStub(port(basePort, 1));
            s.openAi = new OpenAIStub(port(basePort, 2));
            s.iam = new IamStub(port(basePort, 3), iamLifetimeMinutes);
            s.css = new CssStub(port(basePort, 4));
            s.webSearch = new WebSearchStub(port(basePort, 5), webSearchUser, webSearchAppKey);
            s.toolSearch = new ToolSearchStub(port(basePort, 6));
            s.searchCluster = new SearchClusterStub(port(basePort, 7));
            return s;
        } catch (IOException | RuntimeException e) {
            s.stopAll();
            throw e;
        }
    }

    private static int port(int base, int offset) {
        return base == 0 ? 0 : base + offset;
    }

    public PanguStub pangu() {
        return pangu;
    }

    public GalleryStub gallery() {
        return gallery;
    }

    public OpenAIStub openAi() {
        return openAi;
    }

    public IamStub iam() {
        return iam;
    }

    public CssStub css() {
        return css;
    }

    public WebSearchStub webSearch() {
        return webSearch;
    }

    public ToolSearchStub toolSearch() {
        return toolSearch;
    }

    public SearchClusterStub searchCluster() {
        return searchCluster;
    }

    /** Stops every service that was started. */
    public void stopAll() {
        for (StubServer stub : Arrays.asList(pangu, gallery, openAi, iam, css, webSearch, toolSearch)) {
            if (stub != null) {
                stub.stop();
            }
        }
        if (searchCluster != null) {
            searchCluster.stop();
        }
    }

    /** Prints one line per service: name, URL and what to point at it. */
    public void print(PrintStream out) {
        String format = "%-14s %-24s %s%n";
        out.printf(format, "pangu", pangu.url(), "Pangu LLM/embedding URL (client appends /chat/completions, /embeddings)");
        out.printf(format, "gallery", gallery.url(), "Gallery LLM URL (posted to as is)");
        out.printf(format, "openai", openAi.url(), "OpenAI base URL (appends /chat/completions, /embeddings; any Bearer key)");
        out.printf(format, "iam", iam.url(), "IAM token URL (any non-empty user/password or AK/SK)");
        out.printf(format, "css", css.url(), "CSS embedding URL, and doc-split base URL (appends /doc-search/...)");
        out.printf(format, "websearch", webSearch.url(), "web search server URL (GET ?query=&limit=)");
        out.printf(format, "toolsearch", toolSearch.url(), "tool search (NyTool vector store) server URL");
        out.printf(format, "searchcluster", searchCluster.url(), "search cluster (Elasticsearch REST) URL");
        out.println("Any of these URLs also works as the HTTP proxy URL (sdk.proxy.url): requests are served by path.");
    }

    /**
     * Reads setting {@code key} from system property "stubs.KEY", else environment variable
     * "STUBS_KEY" (upper case, dots as underscores), else {@code fallback}.
     */
    static String setting(String key, String fallback) {
        String value = System.getProperty("stubs." + key);
        if (value == null) {
            value = System.getenv("STUBS_" + key.toUpperCase(Locale.ROOT).replace('.', '_'));
        }
        return value == null ? fallback : value;
    }

    /** Starts every service from the settings, prints their URLs and runs until killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        StubServers servers = start(
            Integer.parseInt(setting("port", String.valueOf(DEFAULT_PORT)).trim()),
            Arrays.asList(setting("blocked", DEFAULT_BLOCKED).split(",")),
            setting("websearch.user", ""),
            setting("websearch.appkey", ""),
            Integer.parseInt(setting("iam.lifetime", "60").trim()));
        Runtime.getRuntime().addShutdownHook(new Thread(servers::stopAll));
        servers.print(System.out);
        System.out.println("stubs ready");
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
