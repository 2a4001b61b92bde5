/*
 * Receives site events from the host and turns them into log lines, settings audit notes and a
 * short in-memory history per site. onCatalogChanged builds an Entry and pushes it onto that
 * site's deque in recent. recent(siteId) copies that deque out for the console, and
 * onSiteLifecycle can drop a site's deque entirely. All three callbacks share the one map. Each
 * deque is locked only while it is changed or copied, so a reader never sees a list that is only
 * partly trimmed.
 */
package mx.raldaro.demo;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.runway.spi.service.Sites;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the demo observed happening: the lifecycle, settings and catalog events it received over the
 * {@link SiteEventListener} contract.
 *
 * <p>Lifecycle events are logged, and a wholesale one clears the site's recorded activity. A local
 * settings change appends an audit note through {@link DemoNotesStore}. Catalog changes are kept per
 * site, newest first, up to {@link #KEEP} entries.
 *
 * <p>Thread-safe: each site's list is guarded by its own lock.
 */
public class DemoActivity implements SiteEventListener {

    private static final Logger log = LoggerFactory.getLogger(DemoActivity.class);

    /**
     * One observed catalog change, worth showing in the console. {@code item} is a
     * {@code source:id} token for page and content changes, a plugin id for settings changes, or
     * blank otherwise.
     */
    public record Entry(
            Instant at,
            String cause,
            String item,
            List<String> previousUrls,
            List<String> currentUrls,
            boolean local) {
    }

    /** How many entries are kept per site. */
    static final int KEEP = 10;

    private final DemoNotesStore notes;
    private final Sites sites;

    /**
     * Maps a site id to its history, newest at the head. A deque is created on the site's first
     * catalog change and removed by a wholesale lifecycle event, so a site with no recorded change
     * has no key here.
     */
    private final ConcurrentMap<String, Deque<Entry>> recent = new ConcurrentHashMap<>();

    public DemoActivity(DemoNotesStore notes, Sites sites) {
        this.notes = notes;
        this.sites = sites;
    }

    @Override
    public void onSiteLifecycle(SiteLifecycleEvent event) {
        // A site id that no longer resolves is logged with the name (gone) instead of failing the
        // callback.
        String name = sites.find(event.siteId()).map(SiteView::displayName).orElse("(gone)");
        log.info("runway-demo saw site '{}' ({}) {}{}",
                event.siteId(), name, event.kind(), event.fromBackup() ? " from a backup" : "");
        if (event.wholesale()) {
            // Forget what was recorded for this site.
            recent.remove(event.siteId());
        }
    }

    @Override
    public void onSettingsChanged(SettingsChange change) {
        if (!change.local()) {
            // Only changes made on this instance are audited.
            return;
        }
        // A runtime failure of the store is logged and swallowed, so a failing append does not
        // propagate out of this listener to whatever dispatched the event.
        try {
            // The returned int is what the log line reports as the note total.
            int count = notes.append(change.siteId(),
                    "Per-site settings saved at " + Instant.now(), Note.ORIGIN_SYSTEM);
            log.info("runway-demo settings changed for site '{}': audit note appended (now {} notes)",
                    change.siteId(), count);
        } catch (RuntimeException e) {
            log.warn("runway-demo could not append the settings audit note for site '{}': {}",
                    change.siteId(), e.toString());
        }
    }

    @Override
    public void onCatalogChanged(CatalogChange change) {
        // Builds the item token. For PAGE or CONTENT, a missing source key becomes ? and a missing
        // id becomes *, so a change with source blog and no id reads blog:*. SETTINGS uses the
        // plugin id or blank, and every other cause is blank.
        String item = switch (change.cause()) {
            case PAGE, CONTENT -> (change.sourceKey() == null ? "?" : change.sourceKey())
                    + ":" + (change.id() == null ? "*" : change.id());
            case SETTINGS -> change.pluginId() == null ? "" : change.pluginId();
            default -> "";
        };
        // The cause is lower-cased with Locale.ROOT so the stored text does not depend on the
        // server's default locale. Both URL lists are reduced to their paths.
        Entry entry = new Entry(Instant.now(), change.cause().name().toLowerCase(Locale.ROOT),
                item, paths(change.previousUrls()), paths(change.currentUrls()), change.local());
        // computeIfAbsent makes create-if-missing atomic, so two concurrent first changes for one
        // site share a single deque.
        Deque<Entry> entries = recent.computeIfAbsent(change.siteId(), id -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so the add and the trim run under the deque's own
        // monitor, the same one recent(siteId) takes while copying.
        synchronized (entries) {
            entries.addFirst(entry);
            // Trims from the tail so only the KEEP newest entries remain. With KEEP at 10, the
            // eleventh change pushes the oldest one out.
            while (entries.size() > KEEP) {
                entries.removeLast();
            }
        }
    }

    /** What this site has seen lately, newest first. */
    public List<Entry> recent(String siteId) {
        // A site with no recorded change, or whose history was cleared, yields an empty immutable
        // list.
        Deque<Entry> entries = recent.get(siteId);
        if (entries == null) {
            return List.of();
        }
        synchronized (entries) {
            // The copy is taken under the lock and cannot be modified, so callers can iterate it
            // while new changes arrive.
            return List.copyOf(entries);
        }
    }

    /**
     * Keeps only each URL's path, in the input order.
     */
    private static List<String> paths(List<LocalizedUrl> urls) {
        return urls.stream().map(LocalizedUrl::path).toList();
    }
}
