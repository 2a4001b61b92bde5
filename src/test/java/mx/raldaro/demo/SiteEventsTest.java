/*
 * Tests page installs through SitePages, where the plugin's quality check decides the outcome, and
 * the metadata check on its own. It also covers how site events reach DemoActivity and the notes
 * store. Installs target site "other" with the console's starter logic, and per-site settings
 * written mid-test change what the checks report. Changes made through the host's settings
 * endpoint, the showcase store, installs and HostEvents are read back from DemoActivity.recent,
 * newest first.
 */
package mx.raldaro.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.SitePages;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Jobs 9, 11 and 18: the quality check on install, the site events, the deployment settings. */
class SiteEventsTest extends HostTestBase {

    @Autowired
    SitePages pages;
    @Autowired
    DemoActivity activity;
    @Autowired
    DemoNotesStore notes;

    /**
     * Each page lives at "/" + slug with an English title. The publish flag is passed through to
     * the install.
     */
    private InstallResult install(String slug, String html, boolean publish) {
        return pages.install("other", new StarterPage(slug, "/" + slug, Map.of("en", "Title"), html,
                DemoConsoleController.starterLogic(), publish));
    }

    @Test
    void installRunsTheQualityCheck() throws Exception {
        String starter = DemoConsoleController.starterHtml("Title");
        assertThat(install("starter", starter, true).outcome()).isEqualTo(InstallResult.Outcome.PUBLISHED);
        // Installing the same slug again reports ALREADY_EXISTS.
        assertThat(install("starter", starter, true).outcome()).isEqualTo(InstallResult.Outcome.ALREADY_EXISTS);
        InstallResult blocked = install("no-h1", "<p>none</p>", true);
        // A page without an h1 is blocked from publishing and kept as a draft. Its blocking list
        // names h1.missing.
        assertThat(blocked.outcome()).isEqualTo(InstallResult.Outcome.DRAFT_BLOCKED);
        assertThat(blocked.blocking()).extracting(Finding::code).containsExactly("h1.missing");
        settings("other", "quality.ignore-codes: [h1.missing]\n");
        // Once h1.missing is ignored, nothing blocks. Because publish is false, the outcome is
        // PENDING_REVIEW rather than PUBLISHED.
        assertThat(install("ignored", "<p>none</p>", false).outcome()).isEqualTo(InstallResult.Outcome.PENDING_REVIEW);
    }

    @Test
    void titleRatioAndDescription(@Autowired DemoMetaLengthCheck check) throws Exception {
        SiteView site = new SiteView("other", "Other", Locale.ENGLISH, null);
        settings("other", "quality.title-warn-ratio: 0.5\n");
        // With ratio 0.5 the message names a limit of 30, so a 31-character title warns. A blank
        // description counts as missing, and "<H1 class=a>" counts as an h1 despite its case and
        // attribute.
        assertThat(check.inspect(new PageView(site, new PageView.Page("x".repeat(31), " "), "<H1 class=a>")))
                .extracting(Finding::code, Finding::message).containsExactly(
                        org.assertj.core.groups.Tuple.tuple("title.too-long",
                                "Title is 31 chars; keep it under 30 for search results."),
                        org.assertj.core.groups.Tuple.tuple("description.missing",
                                "This page has no meta description; add one for better search snippets."));
        assertThat(check.inspect(new PageView(site, new PageView.Page("x".repeat(30), "d"), "<h1>"))).isEmpty();
        // With ratio 0, even a two-character title is reported as too long.
        settings("other", "quality.title-warn-ratio: 0\n");
        assertThat(check.inspect(new PageView(site, new PageView.Page("xy", "d"), "<h1>")))
                .extracting(Finding::code).containsExactly("title.too-long");
    }

    @Test
    void localSettingsSaveAppendsAnAuditNote() throws Exception {
        // The settings are saved through the host's endpoint as "editor". That adds a system note
        // after the welcome note and a "settings" activity entry for the plugin.
        mvc.perform(post("/__stand-in/sites/demo/settings").with(httpBasic("editor", "editor"))
                .contentType("application/yaml").content("notice.enabled: true\n")).andExpect(status().isOk());
        assertThat(notes.list("demo")).hasSize(2).last()
                .satisfies(n -> assertThat(n.text()).startsWith("Per-site settings saved at "))
                .satisfies(n -> assertThat(n.origin()).isEqualTo("system"));
        assertThat(activity.recent("demo").get(0)).extracting(DemoActivity.Entry::cause, DemoActivity.Entry::item)
                .containsExactly("settings", "runway-demo");
        // A SettingsChange with false as its second value adds no note, so the count stays at 2.
        events.settings(new SettingsChange("demo", false));
        assertThat(notes.count("demo")).isEqualTo(2);
    }

    @Test
    void showcaseChangeReachesActivityAndEvictsTheCache(@Autowired PluginSiteFiles files) throws Exception {
        showcase.publish("demo", "First");
        DemoActivity.Entry entry = activity.recent("demo").get(0);
        assertThat(entry.cause()).isEqualTo("content");
        assertThat(entry.item()).isEqualTo("runway-demo:showcase");
        assertThat(entry.currentUrls()).containsExactly("/demo/showcase");
        // The file is written behind the store, and the store's next answer must show the new
        // text.
        files.writeText("demo", DemoShowcaseStore.FILE, "text: Written behind the cache\n");
        assertThat(showcase.current("demo")).map(Showcase::text).contains("Written behind the cache");
        showcase.unpublish("demo");
        // Unpublishing records the old URL as previous and leaves no current URL.
        assertThat(activity.recent("demo").get(0).previousUrls()).containsExactly("/demo/showcase");
        assertThat(activity.recent("demo").get(0).currentUrls()).isEmpty();
    }

    @Test
    void wholesaleLifecycleClearsActivityAndTheEleventhChangePushesTheOldestOut() throws Exception {
        // Installs KEEP + 1 pages, page-0 to page-10 when KEEP is 10. The newest, page-10, comes
        // first, and the oldest, page-0, has been pushed out.
        for (int i = 0; i <= DemoActivity.KEEP; i++) {
            install("page-" + i, "<h1>x</h1>", true);
        }
        assertThat(activity.recent("other")).hasSize(DemoActivity.KEEP).first()
                .extracting(DemoActivity.Entry::item).isEqualTo("pages:page-10");
        assertThat(activity.recent("other")).extracting(DemoActivity.Entry::item).doesNotContain("pages:page-0");
        // The "moved" event with two false values leaves the history as it was. "restored" with
        // two true values clears it.
        events.lifecycle(new SiteLifecycleEvent("other", "moved", false, false));
        assertThat(activity.recent("other")).hasSize(DemoActivity.KEEP);
        events.lifecycle(new SiteLifecycleEvent("other", "restored", true, true));
        assertThat(activity.recent("other")).isEmpty();
    }

    @Test
    void deploymentSettingsAreBound(@Autowired DemoAppProps props) {
        // These values come from the deployment configuration the test context loads.
        assertThat(props.getBanner().getText()).isEqualTo("Stand-in host: test data only");
        assertThat(props.getGenerator().getLabel()).isEqualTo("Runway Demo on the stand-in host");
        assertThat(props.getAnalytics().getWriteKey()).isEqualTo("demo-write-key");
        assertThat(List.of(props.getBanner().isEnabled(), props.getAnalytics().hasKey())).containsOnly(true);
    }
}
