/*
 * Stand-in host: a site's pages (kept in memory) and its content catalog, with the quality checks
 * on install and the catalog change events.
 */
package mx.raldaro.runway.host;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.runway.spi.service.SitePages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Entries are the installed pages (source key {@value #PAGES}) and each content source's pieces,
 * kept per site until a refresh or a change.
 */
@Component
public class HostCatalog implements SitePages, ContentCatalogView, ContentChanges, SiteEventListener {

    static final String PAGES = "pages";

    private static final Logger log = LoggerFactory.getLogger(HostCatalog.class);

    /** An installed page; only a published one is served. */
    public record Page(StarterPage page, boolean published, Instant at) {
    }

    private final HostSites sites;
    private final HostEvents events;
    private final ObjectProvider<PageQualityCheck> checks;
    private final ObjectProvider<ContentSource> sources;
    private final Map<String, Map<String, Page>> pages = new ConcurrentHashMap<>();
    private final Map<String, List<CatalogEntry>> entries = new ConcurrentHashMap<>();

    public HostCatalog(HostSites sites, HostEvents events, ObjectProvider<PageQualityCheck> checks,
            ObjectProvider<ContentSource> sources) {
        this.sites = sites;
        this.events = events;
        this.checks = checks;
        this.sources = sources;
    }

    private SiteView site(String siteId) {
        return sites.find(siteId).orElseThrow(() -> new IllegalArgumentException("no site " + siteId));
    }

    private Map<String, Page> pagesOf(String siteId) {
        return pages.computeIfAbsent(siteId, id -> new ConcurrentHashMap<>());
    }

    @Override
    public InstallResult install(String siteId, StarterPage page) {
        SiteView site = site(siteId);
        Map<String, Page> installed = pagesOf(siteId);
        synchronized (installed) {
            Page taken = installed.get(page.slug());
            if (taken != null) {
                return new InstallResult(InstallResult.Outcome.ALREADY_EXISTS, taken.page().path(), List.of());
            }
            String title = page.titles().get(site.defaultLocale().getLanguage());
            PageView view = new PageView(site, new PageView.Page(title, null), page.html());
            List<Finding> findings = checks.orderedStream().flatMap(c -> c.inspect(view).stream()).toList();
            findings.forEach(f -> log.info("page {} of site {}: {} {} {}", page.slug(), siteId,
                    f.severity(), f.code(), f.message()));
            List<Finding> blocking = findings.stream().filter(f -> f.severity() == Finding.Severity.ERROR).toList();
            InstallResult.Outcome outcome = !blocking.isEmpty() ? InstallResult.Outcome.DRAFT_BLOCKED
                    : page.publish() ? InstallResult.Outcome.PUBLISHED : InstallResult.Outcome.PENDING_REVIEW;
            installed.put(page.slug(), new Page(page, outcome == InstallResult.Outcome.PUBLISHED, Instant.now()));
            events.catalog(new CatalogChange(siteId, CatalogChange.Cause.PAGE, PAGES, page.slug(), null,
                    List.of(), List.of(new LocalizedUrl(site.defaultLocale().getLanguage(), page.path())), true));
            return new InstallResult(outcome, page.path(), blocking);
        }
    }

    @Override
    public Optional<String> pathOf(String siteId, String slug) {
        return Optional.ofNullable(pagesOf(siteId).get(slug)).map(p -> p.page().path());
    }

    /** The published page at the path. */
    public Optional<StarterPage> publishedAt(String siteId, String path) {
        return pagesOf(siteId).values().stream()
                .filter(p -> p.published() && p.page().path().equals(path)).map(Page::page).findFirst();
    }

    @Override
    public List<CatalogEntry> entries(String siteId) {
        return entries.computeIfAbsent(siteId, id -> {
            SiteView site = site(id);
            List<CatalogEntry> all = new ArrayList<>();
            pagesOf(id).forEach((slug, p) -> all.add(new CatalogEntry(PAGES, ContentRef.of(slug, p.page().path(),
                    Map.of(), List.of(), p.page().titles(), Map.of(), null, p.at()))));
            sources.orderedStream().forEach(s -> s.enumerate(site).forEach(ref -> all.add(new CatalogEntry(s.key(), ref))));
            return List.copyOf(all);
        });
    }

    @Override
    public boolean servablePath(String siteId, String path) {
        if (!path.startsWith("/") || path.contains("//") || path.contains("..")
                || path.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("unsafe path: " + path);
        }
        return entries(siteId).stream()
                .anyMatch(e -> e.ref().path().equals(path) || e.ref().paths().containsValue(path));
    }

    @Override
    public Optional<String> pageAt(String siteId, String path, Locale locale) {
        return entries(siteId).stream().filter(e -> PAGES.equals(e.sourceKey()) && e.pathFor(locale).equals(path))
                .map(e -> e.ref().id()).findFirst();
    }

    @Override
    public void refresh(String siteId) {
        entries.remove(siteId);
    }

    /** Fires CatalogChange CONTENT with the piece's URLs before and after. */
    @Override
    public void changed(String siteId, String sourceKey, String id) {
        List<LocalizedUrl> before = urls(siteId, sourceKey, id);
        refresh(siteId);
        events.catalog(new CatalogChange(siteId, CatalogChange.Cause.CONTENT, sourceKey, id, null,
                before, urls(siteId, sourceKey, id), true));
    }

    private List<LocalizedUrl> urls(String siteId, String sourceKey, String id) {
        String language = site(siteId).defaultLocale().getLanguage();
        return entries(siteId).stream().filter(e -> e.sourceKey().equals(sourceKey) && e.ref().id().equals(id))
                .map(e -> new LocalizedUrl(language, e.ref().path())).toList();
    }

    @Override
    public Phase phase() {
        return Phase.SOURCE;
    }

    @Override
    public void onSiteLifecycle(SiteLifecycleEvent event) {
        refresh(event.siteId());
    }

    /** A content change was already listed anew by {@link #changed}, which keeps it for the next one's "before". */
    @Override
    public void onCatalogChanged(CatalogChange change) {
        if (change.cause() != CatalogChange.Cause.CONTENT) {
            refresh(change.siteId());
        }
    }
}
