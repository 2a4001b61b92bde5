/*
 * Drives the plugin's admin console at BASE through MockMvc: a GET renders the screen as HTML, and
 * POSTs to sub-paths run an action and redirect back with a flash message. Two helpers share the
 * request setup. screen() logs in as "notes" and passes optional path values. act() posts with
 * basic auth and a CSRF token, and insists on the redirect to BASE before the caller checks the
 * flash attribute. HostTestBase empties the data and resets both sites before each test, so note
 * counts start from the welcome note alone. Access by role and by Host header, and the admin
 * model's empty answers, are checked here too.
 */
package mx.raldaro.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.SitePages;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.web.servlet.ResultActions;

/** Jobs 12 to 17: the console screen and its actions. */
class DemoConsoleTest extends HostTestBase {

    /**
     * Every helper request goes to this path, and every action must redirect back to it.
     */
    static final String BASE = "/__admin/runway-demo";

    @Autowired
    DemoNotesStore notes;

    /**
     * Renders the console for the default Host as user "notes" and fails unless the status is 200.
     * Each vararg becomes one value of the path query parameter. screen() with no argument is the
     * case that must show no path-check paragraph.
     */
    private String screen(String... path) throws Exception {
        return mvc.perform(get(BASE).queryParam("path", path).with(httpBasic("notes", "notes")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /**
     * The user name doubles as the password, so "notes" and "editor" log in with their own names.
     * The role decides what the action may do.
     */
    private ResultActions act(String path, String user, String... params) throws Exception {
        var post = post(BASE + path).with(httpBasic(user, user)).with(csrf());
        // params alternate name and value. An odd count makes params[i + 1] run past the end of
        // the array and throw.
        for (int i = 0; i < params.length; i += 2) {
            post.param(params[i], params[i + 1]);
        }
        // Success and refusal both redirect here. Outcomes differ only in the flash attribute:
        // runwayDemoFlash for success, runwayDemoError for a refusal.
        return mvc.perform(post).andExpect(redirectedUrl(BASE));
    }

    @Test
    void screenShowsTheSiteAndThePlugin() throws Exception {
        // The secrets file goes under the site's plugin folder, which emptyData removed, so the
        // directories are created first.
        Files.createDirectories(DATA.resolve("demo/plugins"));
        Files.writeString(DATA.resolve("demo/plugins/runway-demo.secrets.yml"), "analytics.site-token: t0k\n");
        // The welcome note plus this one makes the expected note-count of 2. The "&" must come out
        // as "&amp;".
        notes.append("demo", "First & newest", "console");
        showcase.publish("demo", "Shown text");
        String html = screen();
        // The token is reported as configured (true), but its value "t0k" must never reach the
        // page.
        assertThat(html).contains("<title>Runway demo</title>", "<span id=\"site-name\">Demo site</span>",
                "<span id=\"site-token\">true</span>", "<span id=\"analytics-key\">true</span>",
                "<span id=\"banner\">true</span>", "<span id=\"note-count\">2</span>", "First &amp; newest",
                "<p id=\"showcase\">Shown text</p>", "<td>/demo/showcase</td>", "this plugin",
                "<span>content</span> <span>runway-demo:showcase</span>").doesNotContain("t0k");
    }

    @Test
    void pathCheckAnswers(@Autowired SitePages pages) throws Exception {
        pages.install("demo", new StarterPage("owned", "/owned", Map.of("es", "Owned"),
                DemoConsoleController.starterHtml("Owned"), "", true));
        // The surrounding spaces are trimmed, so " /owned " is checked and shown as /owned.
        assertThat(screen(" /owned ")).contains("<p id=\"path-check\">/owned: safe, servable, page owned</p>");
        assertThat(screen("/nothing")).contains("<p id=\"path-check\">/nothing: safe, not servable</p>");
        // A ".." segment makes the path unsafe, and this unsafe path is also reported as not
        // servable.
        assertThat(screen("/a/../b")).contains("<p id=\"path-check\">/a/../b: unsafe, not servable</p>");
        assertThat(screen()).doesNotContain("id=\"path-check\"");
    }

    @Test
    void catalogListsFiftyRowsOfItsTotal(@Autowired SitePages pages) throws Exception {
        // Installs pages until the site has one more entry than the screen lists. For example,
        // with CATALOG_ROWS at 50 and 3 entries already there, indices 3 to 53 are installed and
        // total is 54.
        int total = catalog.entries("other").size() + DemoConsoleController.CATALOG_ROWS + 1;
        for (int i = catalog.entries("other").size(); i < total; i++) {
            pages.install("other", new StarterPage("row-" + i, "/row-" + i, Map.of(), "<h1>x</h1>", "", true));
        }
        // The Host header other.localhost selects site "other". Only that site gets the extra
        // pages.
        String html = mvc.perform(get(BASE).header("Host", "other.localhost").with(httpBasic("notes", "notes")))
                .andReturn().getResponse().getContentAsString();
        assertThat(html).contains("<span id=\"catalog-total\">" + total + "</span>");
        // Splitting on "<tr" yields one more piece than there are table rows. The screen must cap
        // its rows at CATALOG_ROWS while the total still shows every entry.
        assertThat(html.split("<tr").length - 1).isEqualTo(DemoConsoleController.CATALOG_ROWS);
    }

    @Test
    void addNote() throws Exception {
        act("/notes", "notes", "text", "From the console").andExpect(flash().attribute("runwayDemoFlash", "Note added."));
        // recent(site, 1) yields only the newest note, which must carry the console origin.
        assertThat(notes.recent("demo", 1)).extracting(Note::text, Note::origin)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("From the console", "console"));
        // Blank text and a missing text parameter give the same error. Neither adds a note, so the
        // count stays at welcome plus one.
        act("/notes", "notes", "text", "  ").andExpect(flash().attribute("runwayDemoError", "Write something first."));
        act("/notes", "notes").andExpect(flash().attribute("runwayDemoError", "Write something first."));
        assertThat(notes.count("demo")).isEqualTo(2);
    }

    @Test
    void publishAndUnpublishTheShowcase() throws Exception {
        act("/showcase", "notes", "text", " ").andExpect(flash().attribute("runwayDemoError", "Write something first."));
        act("/showcase", "notes", "text", "Our showcase")
                .andExpect(flash().attribute("runwayDemoFlash", "Showcase published at /demo/showcase."));
        assertThat(showcase.current("demo")).map(Showcase::text).contains("Our showcase");
        act("/showcase/unpublish", "notes").andExpect(flash().attribute("runwayDemoFlash", "Showcase unpublished."));
        assertThat(showcase.current("demo")).isEmpty();
        // A second unpublish still succeeds, but its message says there was nothing to remove.
        act("/showcase/unpublish", "notes").andExpect(flash().attribute("runwayDemoFlash", "No showcase was published."));
    }

    @Test
    void installTheStarterPage() throws Exception {
        // User "notes" may not edit pages, while "editor" may. A repeat install by the editor
        // reports the existing page and changes nothing.
        act("/install-page", "notes").andExpect(flash().attribute("runwayDemoError",
                "Installing a page needs the permission to edit pages."));
        act("/install-page", "editor").andExpect(flash().attribute("runwayDemoFlash", "Demo page published at /demo."));
        act("/install-page", "editor").andExpect(flash().attribute("runwayDemoFlash",
                "A demo page already exists at /demo; nothing changed."));
        assertThat(screen()).contains("<a id=\"starter\" href=\"/demo\">/demo</a>");
        // The installed page is served at /demo to an anonymous request.
        assertThat(mvc.perform(get("/demo")).andReturn().getResponse().getContentAsString())
                .contains("<h1 id=\"demo-page-title\">Runway demo</h1>");
    }

    @Test
    void describeNamesEachOutcome(@Autowired DemoConsoleController bean) {
        // AopTestUtils.getTargetObject returns the object behind a Spring proxy, or the bean
        // itself when there is none. describe is then called on the controller directly.
        DemoConsoleController console = AopTestUtils.getTargetObject(bean);
        assertThat(console.describe(new InstallResult(InstallResult.Outcome.PENDING_REVIEW, "/p", List.of())))
                .isEqualTo("Demo page created at /p and waiting in the review queue.");
        // Each blocking finding is appended as "code: message", separated by single spaces after
        // the sentence.
        assertThat(console.describe(new InstallResult(InstallResult.Outcome.DRAFT_BLOCKED, "/p",
                List.of(Finding.error("h1.missing", "No h1."), Finding.error("x", "Y.")))))
                .isEqualTo("Demo page created at /p as a draft: the quality checks blocked publishing. "
                        + "h1.missing: No h1. x: Y.");
    }

    @Test
    void refreshTheContentListing() throws Exception {
        act("/catalog/refresh", "notes")
                .andExpect(flash().attribute("runwayDemoFlash", "Content listing refreshed."));
    }

    @Test
    void accessAndSite() throws Exception {
        // No credentials gives 401, while a known user without the role gives 403, for both GET
        // and POST.
        mvc.perform(get(BASE)).andExpect(status().isUnauthorized());
        mvc.perform(get(BASE).with(httpBasic("visitor", "visitor"))).andExpect(status().isForbidden());
        mvc.perform(post(BASE + "/notes").with(httpBasic("visitor", "visitor")).with(csrf()).param("text", "x"))
                .andExpect(status().isForbidden());
        // A Host that maps to no site gives 404, even for a user with the right role.
        mvc.perform(get(BASE).header("Host", "127.0.0.1").with(httpBasic("notes", "notes")))
                .andExpect(status().isNotFound());
        mvc.perform(post(BASE + "/notes").header("Host", "nowhere").with(httpBasic("notes", "notes")).with(csrf())
                .param("text", "x")).andExpect(status().isNotFound());
        // None of the refused posts stored anything, so only the welcome note counts.
        assertThat(notes.count("demo")).isEqualTo(1);
    }

    @Test
    void adminModelAnswersEmptyWithoutASite(@Autowired DemoAdminModel model) {
        // null, empty and blank site ids all count as no site, and each answer is empty, zero or
        // false.
        for (String none : new String[] {null, "", "  "}) {
            assertThat(model.noteCount(none)).isZero();
            assertThat(model.recentNotes(none)).isEmpty();
            assertThat(model.siteName(none)).isEmpty();
            assertThat(model.demoPagePath(none)).isEmpty();
            assertThat(model.siteTokenConfigured(none)).isFalse();
        }
        // An unknown site id is returned as its own name.
        assertThat(model.siteName("gone")).isEqualTo("gone");
    }
}
