/*
 * Serves one console page per site and the form posts that change it. screen collects notes,
 * showcase text, the starter page path, a capped catalog listing, recent activity and an optional
 * path check into one Screen record, then renders the operator layout with the console content
 * template. Each POST handler resolves the bound site, validates its input and calls one store or
 * host service. It ends in back, which stores one flash message and redirects to BASE. Store
 * failures become an error flash plus a log warning rather than an error page.
 */
package mx.raldaro.demo;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.spi.RunwaySpi;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.SitePages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The console screen itself, under this plugin's own admin prefix.
 *
 * <p>Every handler works on the site bound to the request ({@link RequestContext#site()}) and
 * answers 404 when there is none. The screen renders its content template inside the operator
 * layout; the actions redirect back to it with a one-shot flash message.
 */
@Controller
@ConsoleScreen
@RequestMapping(DemoConsoleController.BASE)
public class DemoConsoleController {

    /** The console prefix. */
    static final String BASE = "/__admin/runway-demo";

    /** The capability the screen is gated behind. */
    static final String GATE = "@authz.may('runway-demo|manage-notes')";

    /** The content template the layout inserts. */
    static final String CONTENT = "__plugin__/runway-demo/console";

    /** The screen's title key. */
    static final String TITLE_KEY = "runwaydemo.console.title";

    /** The starter page this screen installs, on the same site. */
    static final String STARTER_SLUG = "runway-demo";
    /**
     * The public path the page is installed at. The page is later looked up by STARTER_SLUG, not
     * by this path.
     */
    static final String STARTER_PATH = "/demo";

    /** Redirect-flash keys. A flash rides one redirect, so a reload does not repeat it. */
    static final String FLASH = "runwayDemoFlash";
    /**
     * Error notices use this key and success notices use FLASH, so the template can show them
     * differently. Each handler sets exactly one of the two.
     */
    static final String FLASH_ERROR = "runwayDemoError";

    /** How many catalog rows the console shows. */
    static final int CATALOG_ROWS = 50;
    private static final Logger log = LoggerFactory.getLogger(DemoConsoleController.class);
    private final RequestContext request;
    private final AccessCheck access;
    private final Messages messages;
    private final SitePages pages;
    private final ContentCatalogView catalog;
    private final DemoNotesStore notes;
    private final DemoShowcaseStore showcase;
    private final DemoActivity activity;
    private final PluginInfo self;

    /** One catalog entry as the screen lists it; {@code own} marks this plugin's entries. */
    public record CatalogRow(String source, String id, String path, boolean own) {
    }

    /** The result of checking a path: whether it is safe, servable, and which page owns it. */
    public record PathCheck(String path, boolean safe, boolean servable, String ownerSlug) {
    }

    /** What the screen needs, assembled in one place. */
    public record Screen(
            SiteView site,
            String pluginVersion,
            String builtSpi,
            String runningSpi,
            int noteCount,
            List<Note> notes,
            String showcaseText, // null when nothing is published
            String showcasePath,
            String starterPath, // blank until the page is installed
            int catalogTotal,
            List<CatalogRow> catalog,
            List<DemoActivity.Entry> activity,
            PathCheck pathCheck) {
    }

    public DemoConsoleController(
            RequestContext request,
            AccessCheck access,
            Messages messages,
            SitePages pages,
            ContentCatalogView catalog,
            DemoNotesStore notes,
            DemoShowcaseStore showcase,
            DemoActivity activity,
            PluginInfo self) {
        this.request = request;
        this.access = access;
        this.messages = messages;
        this.pages = pages;
        this.catalog = catalog;
        this.notes = notes;
        this.showcase = showcase;
        this.activity = activity;
        this.self = self;
    }

    /**
     * A path parameter that is missing or blank skips the path check and leaves pathCheck null.
     * Otherwise it is stripped first, so " /demo " is checked as /demo.
     */
    @GetMapping
    @PreAuthorize(GATE)
    public String screen(
            @RequestParam(name = "path", required = false) String path, Model model) {
        // Fails with 404 before any catalog or store read when the request carries no site.
        SiteView site = boundSite();
        String siteId = site.id();
        List<CatalogEntry> entries = catalog.entries(siteId);
        List<CatalogRow> rows = new ArrayList<>();
        // Only the first CATALOG_ROWS entries become rows, while catalogTotal still reports the
        // full size: with 120 entries the screen lists 50 and shows a total of 120. Math.min keeps
        // subList from throwing on a catalog shorter than 50.
        for (CatalogEntry entry : entries.subList(0, Math.min(CATALOG_ROWS, entries.size()))) {
            // Each row shows the path for the site's default locale. own is set only when the
            // entry's source key is runway-demo.
            rows.add(new CatalogRow(
                    entry.sourceKey(),
                    entry.ref().id(),
                    entry.pathFor(site.defaultLocale()),
                    DemoShowcaseSource.SOURCE_KEY.equals(entry.sourceKey())));
        }
        // An empty Optional maps to a null showcaseText, which the Screen record takes to mean
        // nothing is published.
        Optional<Showcase> current = showcase.current(siteId);
        // Everything the template reads goes under the single attribute rd. The note list here is
        // capped at ten.
        model.addAttribute(
                "rd",
                new Screen(
                        site,
                        self.version(),
                        "1.0.0",
                        RunwaySpi.runtimeVersion(),
                        notes.count(siteId),
                        notes.recent(siteId, 10),
                        current.map(Showcase::text).orElse(null),
                        DemoShowcaseSource.PATH,
                        pages.pathOf(siteId, STARTER_SLUG).orElse(""),
                        entries.size(),
                        rows,
                        activity.recent(siteId),
                        path == null || path.isBlank() ? null : check(site, path.strip())));
        // The view returned is the shared operator layout, which inserts CONTENT and resolves the
        // page title from TITLE_KEY.
        model.addAttribute("contentTemplate", CONTENT);
        model.addAttribute("pageTitleKey", TITLE_KEY);
        return "operator/op-layout";
    }

    /**
     * Checks a path against the site's catalog. A path the catalog rejects as unsafe is reported as
     * neither safe nor servable.
     */
    private PathCheck check(SiteView site, String path) {
        // An IllegalArgumentException from either catalog call marks the path unsafe and
        // unservable. Otherwise the path is safe, with a null owner when pageAt finds no page at
        // it in the default locale.
        try {
            boolean servable = catalog.servablePath(site.id(), path);
            String owner = catalog.pageAt(site.id(), path, site.defaultLocale()).orElse(null);
            return new PathCheck(path, true, servable, owner);
        } catch (IllegalArgumentException unsafe) {
            return new PathCheck(path, false, false, null);
        }
    }

    @PostMapping("/notes")
    @PreAuthorize(GATE)
    public String addNote(@RequestParam(name = "text", defaultValue = "") String text, RedirectAttributes flash) {
        // The site is resolved before the text is checked, so a request without a site gets 404
        // even when its text is blank.
        String siteId = boundSite().id();
        // Blank means empty or whitespace only. defaultValue turns a missing text parameter into
        // an empty string, so that case lands here too.
        if (text.isBlank()) {
            return back(flash, FLASH_ERROR, console("runwaydemo.console.note.blank", "Write something first."));
        }
        // Only UncheckedIOException becomes an error flash. Any other runtime exception from the
        // store leaves the handler unhandled.
        try {
            notes.append(siteId, text, Note.ORIGIN_CONSOLE);
        } catch (UncheckedIOException e) {
            log.warn("runway-demo could not add a note for site {}: {}", siteId, e.toString());
            return back(flash, FLASH_ERROR, console("runwaydemo.console.ioError", "The change could not be saved."));
        }
        return back(flash, FLASH, console("runwaydemo.console.note.added", "Note added."));
    }

    @PostMapping("/showcase")
    @PreAuthorize(GATE)
    public String publishShowcase(
            @RequestParam(name = "text", defaultValue = "") String text, RedirectAttributes flash) {
        String siteId = boundSite().id();
        if (text.isBlank()) {
            return back(flash, FLASH_ERROR, console("runwaydemo.console.showcase.blank", "Write something first."));
        }
        try {
            showcase.publish(siteId, text);
        } catch (UncheckedIOException e) {
            log.warn("runway-demo could not publish the showcase of site {}: {}", siteId, e.toString());
            return back(flash, FLASH_ERROR, console("runwaydemo.console.ioError", "The change could not be saved."));
        }
        // The success message receives the fixed showcase path as its {0} argument, the same path
        // the screen shows as showcasePath.
        return back(
                flash,
                FLASH,
                console("runwaydemo.console.showcase.published", "Showcase published at {0}.", DemoShowcaseSource.PATH));
    }

    @PostMapping("/showcase/unpublish")
    @PreAuthorize(GATE)
    public String unpublishShowcase(RedirectAttributes flash) {
        String siteId = boundSite().id();
        boolean was;
        try {
            // unpublish reports whether anything was published, and that chooses between the two
            // success messages. Unpublishing when nothing is published is reported as a notice,
            // not an error.
            was = showcase.unpublish(siteId);
        } catch (UncheckedIOException e) {
            log.warn("runway-demo could not unpublish the showcase of site {}: {}", siteId, e.toString());
            return back(flash, FLASH_ERROR, console("runwaydemo.console.ioError", "The change could not be saved."));
        }
        return was
                ? back(flash, FLASH, console("runwaydemo.console.showcase.unpublished", "Showcase unpublished."))
                : back(flash, FLASH, console("runwaydemo.console.showcase.none", "No showcase was published."));
    }

    @PostMapping("/install-page")
    @PreAuthorize(GATE)
    public String installPage(RedirectAttributes flash) {
        SiteView site = boundSite();
        // Installing a page also needs the core EDIT_PAGES permission, checked explicitly.
        if (!access.may("EDIT_PAGES")) {
            // Refused before install is called, as an error flash rather than an HTTP error, so
            // the operator lands back on the screen.
            return back(
                    flash,
                    FLASH_ERROR,
                    console("runwaydemo.console.page.forbidden", "Installing a page needs the permission to edit pages."));
        }
        // The page title comes from the site's message bundle in its default locale.
        String title = messages.site(site.id(), site.defaultLocale(), "runwaydemo.page.title", "Runway demo");
        // The title map has one entry, keyed by the language code of the default locale, so en-GB
        // gives the key en. The same title is also placed, escaped, in the page markup.
        StarterPage page = new StarterPage(
                STARTER_SLUG,
                STARTER_PATH,
                Map.of(site.defaultLocale().getLanguage(), title),
                starterHtml(title),
                starterLogic(),
                true);
        InstallResult result;
        // Any runtime failure of the install is caught here, whereas the note and showcase
        // handlers catch only UncheckedIOException.
        try {
            result = pages.install(site.id(), page);
        } catch (RuntimeException e) {
            // Name the failure to the operator; keep the detail in the server's own log.
            log.warn("runway-demo starter page install failed for site {}: {}", site.id(), e.toString());
            return back(flash, FLASH_ERROR, console("runwaydemo.console.page.failed", "The demo page could not be installed."));
        }
        // Every outcome, including a blocked draft, goes out under the success key; describe picks
        // the wording.
        return back(flash, FLASH, describe(result));
    }

    @PostMapping("/catalog/refresh")
    @PreAuthorize(GATE)
    public String refreshCatalog(RedirectAttributes flash) {
        // No error handling here: a failing refresh propagates instead of producing a flash.
        catalog.refresh(boundSite().id());
        return back(flash, FLASH, console("runwaydemo.console.catalog.refreshed", "Content listing refreshed."));
    }

    /**
     * Render an {@link InstallResult}. A blocked install still created the page, as a draft, so the
     * blocking findings are listed rather than reporting a failure.
     */
    String describe(InstallResult result) {
        // path fills {0} in every message, except the fallback branch, where the outcome is {0}
        // and path is {1}.
        String path = result.path();
        return switch (result.outcome()) {
            case PUBLISHED -> console("runwaydemo.console.page.published", "Demo page published at {0}.", path);
            case PENDING_REVIEW -> console(
                    "runwaydemo.console.page.pending", "Demo page created at {0} and waiting in the review queue.", path);
            case DRAFT_BLOCKED -> {
                StringBuilder text = new StringBuilder(console(
                        "runwaydemo.console.page.blocked",
                        "Demo page created at {0} as a draft: the quality checks blocked publishing.",
                        path));
                // Each blocking finding is appended as a space followed by "code: message" on the
                // same line, so two findings produce the sentence followed by both pairs.
                for (Finding finding : result.blocking()) {
                    text.append(' ').append(finding.code()).append(": ").append(finding.message());
                }
                yield text.toString();
            }
            case ALREADY_EXISTS -> console(
                    "runwaydemo.console.page.exists", "A demo page already exists at {0}; nothing changed.", path);
            // Any outcome without its own branch still gets a message naming the outcome and the
            // path.
            default -> console("runwaydemo.console.page.other", "Demo page install finished: {0} {1}", result.outcome(), path);
        };
    }

    // ────────────────────────────────────────────────────────────── private

    /** The request's site, which this console cannot run without. */
    private SiteView boundSite() {
        // Every handler calls this before reading or writing anything, so a request without a site
        // fails with 404 and changes nothing.
        return request.site().orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    }

    /** A console-namespace message, resolved by {@link Messages}. */
    private String console(String code, String fallback, Object... args) {
        // Passes the code, the English fallback text and the placeholder arguments straight to
        // Messages.console.
        return messages.console(code, fallback, args);
    }

    /** Post-Redirect-Get back to the screen, carrying one notice. */
    private static String back(RedirectAttributes flash, String kind, String text) {
        // The redirect goes to the bare BASE, so a path query given earlier is not carried back to
        // the screen.
        flash.addFlashAttribute(kind, text);
        return "redirect:" + BASE;
    }

    /** The starter page markup, with the demo's widgets already placed. The title is escaped. */
    static String starterHtml(String title) {
        // Escaped once and reused for both the title element and the h1. The empty header, footer
        // and main ids, and the data-widget names on the two divs, are what starterLogic and the
        // widgets look for.
        String t = Html.escape(title);
        return "<!DOCTYPE html>\n"
                + "<html>\n"
                + "<head><title>"
                + t
                + "</title></head>\n"
                + "<body>\n"
                + "<header id=\"site-header\"></header>\n"
                + "<main id=\"content\">\n"
                + "  <h1 id=\"demo-page-title\">"
                + t
                + "</h1>\n"
                + "  <div id=\"demo-notice\" data-widget=\"demo-notice/page\"></div>\n"
                + "  <div id=\"demo-feedback\" data-widget=\"demo-feedback/page\"></div>\n"
                + "</main>\n"
                + "<footer id=\"site-footer\"></footer>\n"
                + "</body>\n"
                + "</html>\n";
    }

    /** The starter page's logic: take head, header and footer from the master and fill the title. */
    static String starterLogic() {
        // Each attr sel matches a tag or id in starterHtml. Those ids must stay in step with these
        // selectors; otherwise the master's head, header and footer are not swapped in and the h1
        // is not filled from pageTitle.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<thlogic>\n"
                + "    <attr sel=\"head\" th:replace=\"~{${master} :: head}\"/>\n"
                + "    <attr sel=\"#site-header\" th:replace=\"~{${master} :: #site-header}\"/>\n"
                + "    <attr sel=\"#site-footer\" th:replace=\"~{${master} :: #site-footer}\"/>\n"
                + "    <attr sel=\"#demo-page-title\" th:text=\"${pageTitle}\"/>\n"
                + "</thlogic>\n";
    }
}
