/*
 * Renders public pages through the host to test the plugin's notice widgets, feedback form, head
 * block and showcase. Before each test, a published starter page at /rendered is installed on both
 * sites from the console's starter HTML and logic. Settings written during a test take effect on
 * the next request. Requests with no Host header reach site "demo", and other.localhost reaches
 * site "other".
 */
package mx.raldaro.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.SitePages;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Jobs 6, 7, 8 and 10: a rendered public page with the widgets and head block, and the showcase. */
class PublicPagesTest extends HostTestBase {

    @Autowired
    DemoAppProps props;

    @BeforeEach
    void installPage(@Autowired SitePages pages) {
        for (String site : new String[] {"demo", "other"}) {
            pages.install(site, new StarterPage("rendered", "/rendered", Map.of("es", "Rendered"),
                    DemoConsoleController.starterHtml("Rendered"), DemoConsoleController.starterLogic(), true));
        }
    }

    /**
     * Fetches a page as an anonymous visitor and fails unless the status is 200.
     */
    private String page(String uri) throws Exception {
        return mvc.perform(get(uri)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    void noticeShowsTheBannerInChromeAndTheLocalizedBodyInThePage() throws Exception {
        String html = page("/rendered");
        // The banner from the deployment settings sits in the site header. The page instance's
        // text shows quotes escaped as "&quot;".
        assertThat(html).contains("<header id=\"site-header\"><a href=\"/demo\">Demo site</a> "
                + "<div data-widget=\"demo-notice/banner\"><div class=\"rw-demo-notice rw-demo-notice-info\" "
                + "role=\"note\">Stand-in host: test data only</div></div></header>");
        assertThat(html).contains("<div id=\"demo-notice\" data-widget=\"demo-notice/page\"><div class=\"rw-demo-notice "
                + "rw-demo-notice-info\" role=\"note\">This is the runway-demo notice widget (instance &quot;page&quot;) "
                + "on site &quot;Demo site&quot;.</div></div>");
    }

    @Test
    void noticeRules() throws Exception {
        // With max-chars 5, both texts are cut to their first five characters plus an ellipsis,
        // keeping the space in "This ".
        settings("demo", "notice.style: warning\nnotice.max-chars: 5\n");
        assertThat(page("/rendered")).contains("rw-demo-notice-warning\" role=\"note\">Stand\u2026</div>",
                "rw-demo-notice-warning\" role=\"note\">This \u2026</div>");
        // A style value carrying markup is not used: the class falls back to info, and no script
        // tag reaches the page.
        settings("demo", "notice.style: '\"><script>'\n");
        assertThat(page("/rendered")).contains("rw-demo-notice rw-demo-notice-info\"").doesNotContain("<script>");
        settings("demo", "notice.enabled: false\n");
        // With the notice off, no widget markup appears and the head no longer ends with the
        // demo.css link.
        assertThat(page("/rendered")).doesNotContain("rw-demo-notice").doesNotContain("demo.css\">\n</head>");
    }

    @Test
    void feedbackFormWithOutcomeNotice() throws Exception {
        // The outcome code picks the status message. The hidden return field holds the page path
        // without its query.
        String html = page("/rendered?demo-feedback=thanks");
        assertThat(html).contains("<p class=\"rw-demo-notice rw-demo-notice-info\" role=\"status\">Thank you — your message was kept.</p>",
                "<form method=\"post\" action=\"/demo/feedback\"><input type=\"hidden\" name=\"return\" value=\"/rendered\">",
                "name=\"message\"", "name=\"website\"").doesNotContain("captcha-answer");
        // Only site "other" adds the captcha answer field.
        assertThat(mvc.perform(get("/rendered").header("Host", "other.localhost")).andReturn().getResponse()
                .getContentAsString()).contains("<input name=\"captcha-answer\" required>");
        assertThat(page("/rendered?demo-feedback=invalid")).contains("Please write a message first.");
        assertThat(page("/rendered?demo-feedback=captcha")).contains("Please complete the challenge and try again.");
        assertThat(page("/rendered?demo-feedback=limited")).contains("Too many messages from your address");
        // An unknown outcome code shows no status paragraph at all.
        assertThat(page("/rendered?demo-feedback=other")).doesNotContain("role=\"status\"");
        settings("demo", "feedback.enabled: false\n");
        assertThat(page("/rendered")).doesNotContain("/demo/feedback");
    }

    @Test
    void headBlockWithNoticeAndAnalyticsBranches() throws Exception {
        // The default head block is the version comment, the generator meta tag and the stylesheet
        // link, with no analytics script.
        assertThat(page("/rendered")).contains("<!-- runway-demo 1.0.0 -->\n"
                + "<meta name=\"generator\" content=\"Runway Demo on the stand-in host\">\n"
                + "<link rel=\"stylesheet\" href=\"/__plugin/runway-demo/static/css/demo.css\">\n</head>")
                .doesNotContain("demo-analytics.js");
        settings("demo", "analytics.enabled: true\n");
        assertThat(page("/rendered")).contains("<script data-demo-analytics=\"1\" "
                + "src=\"/__plugin/runway-demo/static/js/demo-analytics.js\" data-site=\"demo\" defer></script>");
        // The props bean is shared by every test in this context, so the blank write key is
        // restored in finally. A blank key removes the script even with analytics enabled.
        String key = props.getAnalytics().getWriteKey();
        props.getAnalytics().setWriteKey(" ");
        try {
            assertThat(page("/rendered")).doesNotContain("demo-analytics.js");
        } finally {
            props.getAnalytics().setWriteKey(key);
        }
    }

    @Test
    void showcaseIsServedAsAContentPiece() throws Exception {
        // Before anything is published, the showcase path answers 404.
        mvc.perform(get("/demo/showcase")).andExpect(status().isNotFound());
        showcase.publish("demo", "Hola\r\nmundo <b>");
        // CRLF becomes "<br>" plus a newline and the markup is escaped. The piece is rendered with
        // the site's head block, hence the generator meta tag.
        assertThat(page("/demo/showcase")).contains("<title>Showcase</title>", "<p>Hola<br>\nmundo &lt;b&gt;</p>",
                "<meta name=\"generator\"");
        assertThat(catalog.entries("demo")).anySatisfy(e -> {
            assertThat(e.sourceKey()).isEqualTo("runway-demo");
            assertThat(e.ref().path()).isEqualTo("/demo/showcase");
            // The catalog entry keeps the raw, unescaped text as its "es" description.
            assertThat(e.ref().descriptions()).containsEntry("es", "Hola\r\nmundo <b>");
        });
        // The path must match exactly, so a trailing slash is not served.
        mvc.perform(get("/demo/showcase/")).andExpect(status().isNotFound());
    }
}
