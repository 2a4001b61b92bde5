/*
 * Tests the plugin's public routes under /demo and the rules of the feedback form through MockMvc.
 * One test builds DemoEndpoints directly, with a hand-driven clock, to reach the rate limit.
 * Feedback posts answer 303, and their Location is the cleaned return path with a demo-feedback
 * outcome code appended. Accepted messages become visitor notes in the same DemoNotesStore the
 * tests read back.
 */
package mx.raldaro.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Jobs 2 to 5: the plugin's routes, and the feedback chain's rules. */
class DemoEndpointsTest extends HostTestBase {

    @Autowired
    DemoNotesStore notes;

    @Test
    void helloGreetsWithTheRequestContext() throws Exception {
        // The default Host is site "demo" with locale es-MX and a derived base URL, and the Origin
        // header is echoed back.
        mvc.perform(get("/demo/hello.txt").header("Origin", "http://localhost:8080"))
                .andExpect(status().isOk())
                .andExpect(content().string("Hello from the runway-demo plugin!\nsite: Demo site (demo)\n"
                        + "locale: es-MX\nbaseUrl: (derived)\norigin: http://localhost:8080\n"));
        // For site "other", Accept-Language fr sets the locale, the base URL is built from the
        // host and port 8080, and a missing Origin shows as "(unknown)".
        mvc.perform(get("/demo/hello.txt").header("Host", "other.localhost").header("Accept-Language", "fr"))
                .andExpect(content().string(org.hamcrest.Matchers.containsString(
                        "locale: fr\nbaseUrl: http://other.localhost:8080\norigin: (unknown)\n")));
    }

    @Test
    void echoShowsTheRequestParts() throws Exception {
        // The URI template encodes the space. The decoded value must appear both under query.q and
        // under param.q, and the form part stays empty for a GET.
        mvc.perform(get("/demo/echo.json?q={q}", "hi there"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.site").value("demo"))
                .andExpect(jsonPath("$.query.q[0]").value("hi there"))
                .andExpect(jsonPath("$['param.q']").value("hi there"))
                .andExpect(jsonPath("$.form").isEmpty());
    }

    @Test
    void notesNeedThePermission() throws Exception {
        // An anonymous request is refused with 403 here, not 401. A user with the role sees only
        // the welcome note.
        mvc.perform(get("/demo/notes.json")).andExpect(status().isForbidden());
        mvc.perform(get("/demo/notes.json").with(httpBasic("visitor", "visitor"))).andExpect(status().isForbidden());
        mvc.perform(get("/demo/notes.json").with(httpBasic("notes", "notes")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.count").value(1))
                .andExpect(jsonPath("$.notes[0].id").value("welcome"));
    }

    /**
     * Fields alternate name and value, as in act() in DemoConsoleTest. No Host is set, so site
     * "demo" answers unless a test adds one.
     */
    private MockHttpServletRequestBuilder feedback(String... fields) {
        MockHttpServletRequestBuilder post = post("/demo/feedback");
        for (int i = 0; i < fields.length; i += 2) {
            post.param(fields[i], fields[i + 1]);
        }
        return post;
    }

    @Test
    void feedbackIsStoredAsAVisitorNote() throws Exception {
        // The message is trimmed before it is stored. The outcome is joined with "&" because the
        // return path already holds a "?".
        mvc.perform(feedback("message", "  Nice site  ", "return", "/demo?x=1"))
                .andExpect(status().isSeeOther())
                .andExpect(header().string("Location", "/demo?x=1&demo-feedback=thanks"));
        assertThat(notes.list("demo")).last()
                .satisfies(n -> assertThat(n.text()).isEqualTo("Nice site"))
                .satisfies(n -> assertThat(n.origin()).isEqualTo("visitor"));
    }

    @Test
    void feedbackChainRefusesWhatItMust() throws Exception {
        // A protocol-relative return is replaced by "/". The message is still stored, which makes
        // it the "hi" in the later list check.
        mvc.perform(feedback("message", "hi", "return", "//evil.example/x"))
                .andExpect(header().string("Location", "/?demo-feedback=thanks"));
        // A filled "website" field still gets the thanks reply, but the list check shows that no
        // note is kept.
        mvc.perform(feedback("message", "bot", "website", "http://spam", "return", "/p"))
                .andExpect(header().string("Location", "/p?demo-feedback=thanks"));
        // A blank message is answered with "invalid" and is not stored.
        mvc.perform(feedback("message", "   ", "return", "/p"))
                .andExpect(header().string("Location", "/p?demo-feedback=invalid"));
        assertThat(notes.list("demo")).extracting(Note::text).containsExactly(DemoNotesStore.welcome().text(), "hi");

        // Site "other" asks for a captcha, so the same post without an answer redirects with
        // "captcha".
        mvc.perform(feedback("message", "hi", "return", "/p").header("Host", "other.localhost"))
                .andExpect(header().string("Location", "/p?demo-feedback=captcha"));
        mvc.perform(feedback("message", "hi", "return", "/p", "captcha-answer", "5").header("Host", "other.localhost"))
                .andExpect(header().string("Location", "/p?demo-feedback=thanks"));

        // With feedback disabled in the site's settings, the route answers 404.
        settings("demo", "feedback.enabled: false\n");
        mvc.perform(feedback("message", "hi")).andExpect(status().isNotFound());
    }

    @Test
    void sixthFeedbackInAMinuteIsLimited(@Autowired AccessCheck access, @Autowired Messages messages,
            @Autowired PluginSettings settings, @Autowired CaptchaService captcha) {
        // A one-element array lets the lambda read a clock the test moves by hand, in
        // milliseconds.
        long[] now = {0};
        DemoEndpoints endpoints = new DemoEndpoints(access, notes, messages, settings, captcha, () -> now[0]);
        RouteRequest post = new RouteRequest("POST", "/demo/feedback", new SiteView("demo", "Demo", Locale.ROOT, null),
                Locale.ROOT, Map.of(), Map.of("message", List.of("hi"), "return", List.of("/p")), Map.of(),
                "client-a", "");
        // Five posts one second apart, at 1000 to 5000, are all accepted. The sixth, still at
        // 5000, is limited.
        for (int i = 0; i < 5; i++) {
            now[0] += 1000;
            assertThat(endpoints.handle(post).headers()).containsEntry("Location", "/p?demo-feedback=thanks");
        }
        assertThat(endpoints.handle(post).headers()).containsEntry("Location", "/p?demo-feedback=limited");
        // At 1000 + WINDOW_MILLIS the first post, made at 1000, has left the window, so one more
        // post is accepted.
        now[0] = 1000 + DemoEndpoints.WINDOW_MILLIS;
        assertThat(endpoints.handle(post).headers()).containsEntry("Location", "/p?demo-feedback=thanks");
        // The total is 7: the welcome note, five accepted posts and the post after the window. The
        // limited post stored nothing.
        assertThat(notes.count("demo")).isEqualTo(7);
    }

    @Test
    void safeLocalPathKeepsOnlyRootedLocalPaths() {
        assertThat(DemoEndpoints.safeLocalPath("/page?x=1")).isEqualTo("/page?x=1");
        // A null or empty value, a relative path, a protocol-relative path, a query holding a URL,
        // a space, a backslash, DEL or a newline each collapse to "/".
        for (String refused : new String[] {null, "", "page", "//host/x", "/x?u=http://h", "/a b", "/a\\b",
                "/a\u007fb", "/a\nb"}) {
            assertThat(DemoEndpoints.safeLocalPath(refused)).as(String.valueOf(refused)).isEqualTo("/");
        }
    }
}
