/*
 * Exposes the site's showcase as one content piece in the catalog. enumerate, resolve, body and
 * indexableText all read DemoShowcaseStore.current, so the piece exists only while the store
 * returns a value. The listener half keeps the store's per-site cache in step: wholesale site
 * lifecycle events, and content changes carrying this source's key, evict the entry. html()
 * produces the markup used for both the body and the indexed text.
 */
package mx.raldaro.demo;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.SiteEventListener;

/**
 * Fuente de contenido de la demo: una sola pieza, el showcase publicado del
 * sitio, servida en {@link #PATH}. Mientras no haya showcase publicado, no
 * enumera nada.
 */
public class DemoShowcaseSource implements ContentSource, SiteEventListener {

    /** Llave de la fuente en el catálogo de contenido. */
    static final String SOURCE_KEY = "runway-demo";

    /** La única pieza de esta fuente. */
    static final String ID = "showcase";

    /** El path donde vive la pieza. */
    static final String PATH = "/demo/showcase";

    /** Plantilla de salida de la pieza. */
    static final String BODY_TEMPLATE = "__plugin__/runway-demo/showcase";

    /** Largo máximo de la descripción antes de recortarla. */
    private static final int DESCRIPTION_CHARS = 150;

    private final DemoShowcaseStore store;
    private final Messages messages;

    public DemoShowcaseSource(DemoShowcaseStore store, Messages messages) {
        this.store = store;
        this.messages = messages;
    }

    @Override
    public String key() {
        return SOURCE_KEY;
    }

    @Override
    public List<ContentRef> enumerate(SiteView site) {
        // Returns an empty list when nothing is published, otherwise exactly one ref. Every call
        // goes through the store, which rereads the file at most once per TTL.
        return store.current(site.id())
            .map(showcase -> List.of(ref(site, showcase)))
            .orElse(List.of());
    }

    @Override
    public Optional<ContentRef> resolve(SiteView site, String path, Locale locale) {
        // Only the exact path matches; for example, "/demo/showcase/" with a trailing slash yields
        // empty.
        if (!PATH.equals(path)) {
            return Optional.empty();
        }
        // Delegates to enumerate, so a missing showcase also yields empty. Which locales match is
        // decided by ref.hasLocale, with the site's default locale as the second argument.
        return enumerate(site).stream()
            .filter(ref -> ref.hasLocale(locale, site.defaultLocale()))
            .findFirst();
    }

    @Override
    public ContentBody body(SiteView site, String id, Locale locale) {
        // An unknown id returns an empty body instead of throwing, and so does a missing showcase.
        if (!ID.equals(id)) {
            return ContentBody.empty();
        }
        return store.current(site.id())
            .map(showcase -> ContentBody.of(html(showcase.text())))
            .orElse(ContentBody.empty());
    }

    @Override
    public String indexableText(SiteView site, String id, Locale locale) {
        // Produces the same HTML as body for the known id, and the empty string in every other
        // case.
        return ID.equals(id)
            ? store.current(site.id()).map(showcase -> html(showcase.text())).orElse("")
            : "";
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("content.indexable-text");
    }

    private ContentRef ref(SiteView site, Showcase showcase) {
        // The title and description are keyed only by the default locale's language, such as "es"
        // for es-MX, so the ref carries a single language.
        String language = site.defaultLocale().getLanguage();
        // Falls back to "Showcase" when the site has no message for the key.
        String title = messages.site(site.id(), site.defaultLocale(),
            "runwaydemo.showcase.title", "Showcase");
        String text = showcase.text().strip();
        // The text is stripped first. Example: a 200-character text becomes its first 150
        // characters plus "…", 151 in total. A text of 150 characters or fewer is kept as it is.
        String description = text.length() > DESCRIPTION_CHARS
            ? text.substring(0, DESCRIPTION_CHARS) + "…" : text;
        return ContentRef.of(ID, PATH,
            Map.of(),
            List.of(),
            Map.of(language, title),
            Map.of(language, description),
            BODY_TEMPLATE,
            showcase.updatedAt());
    }

    /** El texto es plano: se escapa y los saltos de línea se conservan como
     *  {@code <br>}. Es el mismo HTML que sirve {@link #body} y el que se indexa. */
    static String html(String text) {
        // CRLF is folded to LF before the newline replacement, so "a\r\nb" yields one break,
        // giving "<p>a<br>\nb</p>", instead of leaving a stray \r behind.
        return "<p>" + Html.escape(text.replace("\r\n", "\n")).replace("\n", "<br>\n") + "</p>";
    }

    // ═══ Ciclo de vida del sitio: evicción ═══
    // La fuente guarda estado por sitio (el cache del store): ante un evento
    // que afecta al sitio entero, se descarta.

    @Override
    public Phase phase() {
        return Phase.SOURCE;
    }

    @Override
    public void onSiteLifecycle(SiteLifecycleEvent event) {
        // Events that are not wholesale leave the cache alone.
        if (event.wholesale()) {
            store.evict(event.siteId());
        }
    }

    // Un cambio de contenido de esta fuente evicta el cache de ese sitio, para
    // que la próxima lectura vuelva a leer el archivo.
    @Override
    public void onCatalogChanged(CatalogChange change) {
        // Both conditions must hold. Changes from other sources, or with another cause, are
        // ignored.
        if (change.cause() == CatalogChange.Cause.CONTENT
                && SOURCE_KEY.equals(change.sourceKey())) {
            store.evict(change.siteId());
        }
    }
}
