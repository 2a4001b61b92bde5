/*
 * Serves four plugin routes by building a "METHOD path" key in handle and switching on it to one
 * private handler per route, with a 404 for anything else. The GET handlers read the request and
 * either write plain text or serialize an ordered map through the shared JsonMapper; the notes
 * route first asks AccessCheck for a permission. The POST handler runs a fixed chain (enabled
 * setting, return-path vetting, honeypot, empty message, CAPTCHA, per-IP rate limit), and only a
 * request that passes every step reaches DemoNotesStore.append. The rate-limit windows live in one
 * concurrent map shared by every request on this instance and are measured against the injected
 * clock.
 */
package mx.raldaro.demo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.CaptchaWidget;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

import tools.jackson.databind.json.JsonMapper;

/**
 * The routed endpoints this plugin serves: {@code GET /demo/hello.txt}
 * (greeting + request context), {@code GET /demo/echo.json} (the request parts the
 * plugin sees), {@code GET /demo/notes.json} (the site's notes — permission-gated)
 * and {@code POST /demo/feedback} (the feedback form's anonymous target).
 */
public class DemoEndpoints implements EndpointContributor {

    /**
     * Both routes() and handle() are built from these constants, so a registered route and its
     * dispatch key always name the same path.
     */
    static final String HELLO_PATH = "/demo/hello.txt";
    static final String ECHO_PATH = "/demo/echo.json";
    static final String NOTES_PATH = "/demo/notes.json";
    /** The demo form's POST target (an {@link mx.raldaro.runway.spi.model.Route#anonymousPost anonymous-POST} route). */
    static final String FEEDBACK_PATH = "/demo/feedback";
    /** The permission required to read the site's notes. */
    static final String PERMISSION = "runway-demo|manage-notes";

    /** The per-window budget of message submissions by one client IP before {@code ?demo-feedback=limited}. */
    static final int FEEDBACK_PER_WINDOW = 5;
    /** The length of that window. */
    static final long WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /** Past this many tracked IPs the map is swept of stale windows. */
    private static final int MAX_TRACKED = 10_000;

    /**
     * Collaborators supplied by the host; none is null-checked here, so each must be present
     * before the first request arrives.
     */
    private final AccessCheck access;
    private final DemoNotesStore notes;
    private final Messages messages;
    private final PluginSettings settings;
    private final CaptchaService captcha;
    /** Injectable clock for the rate-limit window. */
    private final LongSupplier clockMillis;

    /**
     * One mapper per instance, used only by jsonResponse; the LinkedHashMaps it is handed keep
     * their insertion order in the output.
     */
    private final JsonMapper json = JsonMapper.builder().build();
    /** In-memory (per instance) rate-limit windows: client IP → recent submission times. */
    private final ConcurrentMap<String, Deque<Long>> recentFeedback = new ConcurrentHashMap<>();

    public DemoEndpoints(AccessCheck access, DemoNotesStore notes, Messages messages,
                         PluginSettings settings, CaptchaService captcha) {
        // Uses the real clock.
        this(access, notes, messages, settings, captcha, System::currentTimeMillis);
    }

    /**
     * Lets the caller supply the millisecond clock that allow() reads; the public constructor
     * passes System::currentTimeMillis.
     */
    DemoEndpoints(AccessCheck access, DemoNotesStore notes, Messages messages,
                  PluginSettings settings, CaptchaService captcha, LongSupplier clockMillis) {
        this.access = access;
        this.notes = notes;
        this.messages = messages;
        this.settings = settings;
        this.captcha = captcha;
        this.clockMillis = clockMillis;
    }

    @Override
    public String key() {
        return "runway-demo/endpoints";
    }

    @Override
    public List<Route> routes() {
        // Only the POST is built through Route.anonymousPost; the three GETs are tenant-realm
        // routes, and only hello uses the discoverable posture.
        return List.of(
                new Route("GET", HELLO_PATH, Realm.TENANT, SurfacePosture.discoverable()),
                new Route("GET", ECHO_PATH, Realm.TENANT, SurfacePosture.safeDefault()),
                new Route("GET", NOTES_PATH, Realm.TENANT, SurfacePosture.safeDefault()),
                // The demo form's target.
                Route.anonymousPost(FEEDBACK_PATH, SurfacePosture.safeDefault()));
    }

    @Override
    public RouteResponse handle(RouteRequest req) {
        // The method is upper-cased with Locale.ROOT so "get" and "GET" both match regardless of
        // the default locale; the path is compared exactly, so a trailing slash or a different
        // case falls through to the default.
        String routeKey = req.method().toUpperCase(Locale.ROOT) + " " + req.path();
        return switch (routeKey) {
            case "GET " + HELLO_PATH -> hello(req);
            case "GET " + ECHO_PATH -> echo(req);
            case "GET " + NOTES_PATH -> notes(req);
            case "POST " + FEEDBACK_PATH -> feedback(req);
            // Dispatch matched nothing registered.
            default -> RouteResponse.notFound();
        };
    }

    /** Greeting as plain text, followed by the request context. */
    private RouteResponse hello(RouteRequest req) {
        StringBuilder out = new StringBuilder();
        out.append(messages.site(req.site().id(), req.locale(), "runwaydemo.hello",
                "Hello from the runway-demo plugin!"))
                .append('\n');
        out.append("site: ").append(req.site().displayName())
                .append(" (").append(req.site().id()).append(")\n");
        out.append("locale: ").append(req.locale().toLanguageTag()).append('\n');
        // A null baseUrl prints "(derived)" and an empty origin "(unknown)", so every line of the
        // text always carries a value.
        out.append("baseUrl: ").append(req.site().baseUrl() == null ? "(derived)" : req.site().baseUrl()).append('\n');
        out.append("origin: ").append(req.origin().isEmpty() ? "(unknown)" : req.origin()).append('\n');
        return RouteResponse.text(200, out.toString());
    }

    /** The request parts the plugin sees, as JSON. */
    private RouteResponse echo(RouteRequest req) {
        // LinkedHashMap fixes the JSON key order to the order of the puts, and unlike Map.of it
        // accepts the null that param.q holds when no q parameter was sent.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("method", req.method());
        out.put("path", req.path());
        out.put("site", req.site().id());
        out.put("locale", req.locale().toLanguageTag());
        out.put("query", req.query());
        out.put("form", req.form());
        out.put("param.q", req.param("q").orElse(null));
        out.put("headers", req.headers());
        out.put("clientIp", req.clientIp());
        out.put("origin", req.origin());
        return jsonResponse(200, out);
    }

    /** This site's notes, as JSON — only with the {@link #PERMISSION} permission. */
    private RouteResponse notes(RouteRequest req) {
        // Checked before any read, so a caller without the permission gets a 403 text body and the
        // store is never touched.
        if (!access.may(PERMISSION)) {
            return RouteResponse.text(403,
                    "Forbidden — requires the runway-demo \"manage-notes\" permission.\n");
        }
        // list never throws on a bad file; a site with no notes still reports count 1 (the welcome
        // note), and count 0 only comes from an unreadable file.
        List<Note> siteNotes = notes.list(req.site().id());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("site", req.site().id());
        out.put("count", siteNotes.size());
        out.put("notes", siteNotes);
        return jsonResponse(200, out);
    }

    /**
     * The demo form's submission: run the honeypot → CAPTCHA → rate-limit checks and
     * store the message if it all passes. Every outcome is a redirect back to the
     * sender's page ({@code ?demo-feedback=thanks|invalid|captcha|limited}) — the PRG
     * pattern.
     *
     * <p><b>Honeypot.</b> The form carries a hidden {@code website} field no human
     * fills; a submission carrying it is answered with the <em>thanks</em> redirect
     * and stored nowhere.</p>
     *
     * <p><b>CAPTCHA</b> runs only while the site's configured widget is active.</p>
     *
     * <p><b>Rate-limit</b> is an in-memory per-IP sliding window
     * ({@link #FEEDBACK_PER_WINDOW} requests per {@link #WINDOW_MILLIS} per client
     * IP).</p>
     */
    private RouteResponse feedback(RouteRequest req) {
        String siteId = req.site().id();
        // Switched off after the page rendered: the feature just isn't there anymore.
        if (!settings.site(siteId).bool("feedback.enabled", true)) {
            // A 404 rather than a redirect, the same answer handle gives for a route it does not
            // know.
            return RouteResponse.notFound();
        }
        // Vetted before any other check so every redirect below, the honeypot's included, lands on
        // a local path; a missing return field gives "" and therefore "/".
        String back = safeLocalPath(formField(req, "return"));

        // Honeypot: accepted into the void — never stored.
        if (!formField(req, "website").isEmpty()) {
            // Same outcome as a real submission, so the sender cannot tell the message was
            // dropped; this exit also comes before the rate limiter, so honeypot hits use none of
            // the IP's budget.
            return redirect(back, "thanks");
        }
        // formField strips the value, so a message of only whitespace counts as empty and gets
        // "invalid".
        String message = formField(req, "message");
        if (message.isEmpty()) {
            return redirect(back, "invalid");
        }
        // CAPTCHA — only while the site's configured provider is active.
        CaptchaWidget challenge = captcha.widgetForSite(siteId);
        if (challenge.active()) {
            // The token's field name comes from the widget, so it matches the field the provider's
            // fragment posts; an absent field passes "" to verify.
            String token = formField(req, challenge.tokenField());
            if (!captcha.verify(siteId, token, req.clientIp())) {
                return redirect(back, "captcha");
            }
        }
        // Placed after the CAPTCHA so only submissions that pass it use a slot of the IP's budget;
        // empty and honeypot posts return earlier and are never counted.
        if (!allow(req.clientIp())) {
            return redirect(back, "limited");
        }
        // Origin is stored as the fixed "visitor"; append throws UncheckedIOException when the
        // file cannot be read or written, and nothing here catches it.
        notes.append(siteId, message, Note.ORIGIN_VISITOR);
        return redirect(back, "thanks");
    }

    /**
     * Allow (and count) one submission from {@code clientIp} if it is within the
     * rate-limit window; {@code false} once the window is at its budget. Monitor-guarded
     * per IP; past {@link #MAX_TRACKED} tracked addresses the map is swept of stale
     * windows.
     */
    boolean allow(String clientIp) {
        // Read once so the sweep and this IP's window are judged against the same instant.
        long now = clockMillis.getAsLong();
        // The sweep runs only on calls that find more than MAX_TRACKED keys, for example on the
        // 10,001st distinct IP; it drops windows that are empty or whose newest time is a full
        // window old, since every time in them would be purged anyway.
        if (recentFeedback.size() > MAX_TRACKED) {
            recentFeedback.forEach((ip, window) -> {
                // Locks each deque exactly as the per-IP block below does, and removes it under
                // that lock, so peekLast does not interleave with an addLast on the same IP and a
                // window is never dropped after that block has found it still in the map.
                synchronized (window) {
                    if (window.isEmpty() || now - window.peekLast() >= WINDOW_MILLIS) {
                        recentFeedback.remove(ip, window);
                    }
                }
            });
        }
        // A null clientIp is counted under "unknown", so all requests without an address share one
        // budget of five.
        String key = clientIp == null ? "unknown" : clientIp;
        Deque<Long> times = recentFeedback.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (times) {
            // A window swept between the lookup and this lock is no longer in the map, and a time
            // added to it would never be counted: start again with the one the map holds now.
            if (recentFeedback.get(key) != times) {
                return allow(clientIp);
            }
            // Times are appended at the back, so the oldest sit at the front and are dropped once
            // at least WINDOW_MILLIS old; with times 0s, 20s, 40s and now at 60s, the 0s entry is
            // exactly 60000 ms old and goes, leaving two.
            while (!times.isEmpty() && now - times.peekFirst() >= WINDOW_MILLIS) {
                times.pollFirst();
            }
            // With five times inside the last minute the size is 5, so the sixth call returns
            // false without recording itself; a refused call never extends the window.
            if (times.size() >= FEEDBACK_PER_WINDOW) {
                return false;
            }
            times.addLast(now);
            return true;
        }
    }

    /** A form field's first value, stripped, or {@code ""} when absent. */
    private static String formField(RouteRequest req, String name) {
        // Only the first value counts when a field repeats; a missing key (null) and an empty list
        // both give "".
        List<String> values = req.form().get(name);
        return values == null || values.isEmpty() ? "" : values.get(0).strip();
    }

    /**
     * Accept {@code value} as a redirect target only when it is a rooted path on this
     * host (exactly one leading slash, no {@code ://}, no control characters, spaces
     * or backslashes); {@code "/"} otherwise — so the redirect never leaves the site.
     */
    static String safeLocalPath(String value) {
        if (value == null || !value.startsWith("/") || value.startsWith("//") || value.contains("://")) {
            return "/";
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // c <= ' ' covers space and the ASCII control characters 0 to 31, and 0x7F is DEL;
            // backslash is refused because browsers commonly treat it like a slash, which would
            // make "/\host" act like "//host".
            if (c <= ' ' || c == '\\' || c == 0x7F) {
                return "/";
            }
        }
        return value;
    }

    /** The PRG outcome redirect: {@code path} with the outcome appended to its query. */
    private static RouteResponse redirect(String path, String outcome) {
        // Joins with "&" when the path already has a query, so "/p?x=1" with "thanks" gives
        // "/p?x=1&demo-feedback=thanks", and "/p" gives "/p?demo-feedback=thanks".
        String location = path + (path.contains("?") ? "&" : "?") + DemoFeedbackWidget.OUTCOME_PARAM + "=" + outcome;
        // 303: the visitor's browser replays the page with a GET whatever the POST.
        return new RouteResponse(303, Map.of("Location", location), new byte[0]);
    }

    private RouteResponse jsonResponse(int status, Object value) {
        // Encoded as UTF-8 to match the charset declared in the Content-Type header.
        byte[] body = json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8);
        return new RouteResponse(status, Map.of("Content-Type", "application/json; charset=utf-8"), body);
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("endpoint.tenant", "endpoint.json", "endpoint.anonymous-form");
    }
}
