/*
 * Gathers what the admin screen shows about one site and about the plugin: note count and latest
 * notes from DemoNotesStore, the site's display name, the starter page path, whether a token and a
 * key are configured, and version strings. Each site-scoped method runs the blank-id guard first
 * and then makes a single lookup in a host service or store. Nothing is cached, so every call
 * reflects the current state.
 */
package mx.raldaro.demo;

import java.util.List;

import mx.raldaro.runway.spi.RunwaySpi;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.SitePages;
import mx.raldaro.runway.spi.service.Sites;

/**
 * The read model the admin screen renders, in one place rather than calling {@link Sites} and the
 * stores from the template. Every method that takes a site id answers with an empty value when no
 * site is given.
 */
public class DemoAdminModel {

    /** How many notes the short list shows. */
    private static final int RECENT = 5;

    private final DemoNotesStore notes;
    private final DemoAppProps props;
    private final PluginSettings settings;
    private final Sites sites;
    private final SitePages pages;
    private final PluginInfo self;

    public DemoAdminModel(DemoNotesStore notes, DemoAppProps props, PluginSettings settings,
            Sites sites, SitePages pages, PluginInfo self) {
        this.notes = notes;
        this.props = props;
        this.settings = settings;
        this.sites = sites;
        this.pages = pages;
        this.self = self;
    }

    /**
     * Null, empty and whitespace-only ids all count as no site, so an id of two spaces never
     * reaches the stores.
     */
    private static boolean noSite(String siteId) {
        return siteId == null || siteId.isBlank();
    }

    /** How many notes the site has. */
    public int noteCount(String siteId) {
        return noSite(siteId) ? 0 : notes.count(siteId);
    }

    /** The newest notes, for the short list. */
    public List<Note> recentNotes(String siteId) {
        // Asks the store for at most RECENT notes, which is five.
        return noSite(siteId) ? List.of() : notes.recent(siteId, RECENT);
    }

    /** The site's display name, or its id when the site is not found. */
    public String siteName(String siteId) {
        // A site id that no longer resolves falls back to the id itself rather than to blank.
        return noSite(siteId) ? "" : sites.find(siteId).map(SiteView::displayName).orElse(siteId);
    }

    /** Where the starter page lives on this site, so the screen can link to it. Blank until installed. */
    public String demoPagePath(String siteId) {
        // Looks the page up by the same slug the console installs it under, so the link follows
        // STARTER_SLUG.
        return noSite(siteId) ? "" : pages.pathOf(siteId, DemoConsoleController.STARTER_SLUG).orElse("");
    }

    /**
     * Whether the per-site analytics token is set. Only the boolean leaves this object: the value is a
     * credential, and a credential has no business in a rendered page.
     */
    public boolean siteTokenConfigured(String siteId) {
        // Short-circuits on a blank id, so the settings service is never asked about no site, and
        // only presence is tested.
        return !noSite(siteId) && settings.secret(siteId, "analytics.site-token").isPresent();
    }

    public String pluginVersion() {
        return self.version();
    }

    /**
     * A fixed string, shown next to the host's runtime version from runningSpi so the two can be
     * compared on screen.
     */
    public String builtSpi() {
        return "1.0.0";
    }

    public String runningSpi() {
        return RunwaySpi.runtimeVersion();
    }

    /**
     * This flag and the key check below come from deployment configuration and are the same for
     * every site.
     */
    public boolean bannerEnabled() {
        return props.getBanner().isEnabled();
    }

    public boolean analyticsKeyConfigured() {
        return props.getAnalytics().hasKey();
    }
}
