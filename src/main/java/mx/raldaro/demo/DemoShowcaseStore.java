/*
 * Keeps one showcase per site in a YAML file and fronts it with a per-site read cache that expires
 * after TTL. Reads take a lock-free fast path. On a miss they recheck, then reload, under a
 * per-site monitor. publish and unpublish write the file and overwrite the cache entry under that
 * same monitor, then notify ContentChanges outside it. evict drops the entry without locking, so
 * the next current() rereads the file.
 */
package mx.raldaro.demo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.LongSupplier;

import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * Persistencia del showcase por sitio: lee y escribe el archivo
 * {@value #FILE} vía {@link PluginSiteFiles}.
 *
 * <p>Las lecturas se cachean por {@code siteId} durante {@link #TTL};
 * {@link #evict} descarta la entrada para que la próxima lectura vuelva a leer
 * el archivo. Publicar y despublicar actualizan el cache y notifican el
 * cambio vía {@link ContentChanges}.
 */
public class DemoShowcaseStore {

    /** Nombre del archivo dentro de los datos del sitio. */
    static final String FILE = "showcase.yml";

    /** Largo máximo de un showcase; lo que exceda se recorta. */
    static final int MAX_TEXT = 2000;

    /** Frescura máxima de una entrada del cache. */
    static final Duration TTL = Duration.ofSeconds(60);

    private static final Logger log = LoggerFactory.getLogger(DemoShowcaseStore.class);

    private final PluginSiteFiles files;
    private final ContentChanges changes;
    /**
     * A monotonic nanosecond source used only to age cache entries. Only differences between its
     * readings are meaningful.
     */
    private final LongSupplier nanoClock;

    /** Forma persistida del archivo (YAML): el texto y cuándo cambió por última
     *  vez. */
    record ShowcaseFile(String text, String updatedAt) {
    }

    /** Entrada del cache de lectura con su marca de carga. */
    private record Cached(Optional<Showcase> value, long loadedAtNanos) {
    }

    /**
     * Unknown properties are ignored, so extra keys in the file do not make parsing fail.
     */
    private final YAMLMapper yaml = YAMLMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    /** Cache de lectura por {@code siteId}; cada lectura decide si la entrada
     *  sigue fresca según {@link #TTL}. */
    private final ConcurrentMap<String, Cached> cache = new ConcurrentHashMap<>();

    /** Monitor por sitio: serializa las mutaciones y la recarga tras un miss.
     *  {@link ContentChanges} se llama fuera del monitor. */
    private final ConcurrentMap<String, Object> locks = new ConcurrentHashMap<>();

    public DemoShowcaseStore(PluginSiteFiles files, ContentChanges changes) {
        // The default clock is System.nanoTime.
        this(files, changes, System::nanoTime);
    }

    /** Permite inyectar el reloj del cache. */
    DemoShowcaseStore(PluginSiteFiles files, ContentChanges changes,
                      LongSupplier nanoClock) {
        this.files = files;
        this.changes = changes;
        this.nanoClock = nanoClock;
    }

    /** Lo publicado del sitio, o vacío. Cacheado con {@link #TTL}; al vencer,
     *  se recarga del archivo bajo el monitor del sitio. */
    public Optional<Showcase> current(String siteId) {
        // Fast path: a fresh entry is returned without taking the monitor.
        Cached cached = cache.get(siteId);
        if (fresh(cached)) {
            return cached.value();
        }
        synchronized (locks.computeIfAbsent(siteId, k -> new Object())) {
            // Rechecks under the monitor because another thread may have reloaded while this one
            // waited. This avoids a second file read.
            cached = cache.get(siteId);
            if (fresh(cached)) {
                return cached.value();
            }
            Optional<Showcase> loaded = load(siteId);
            // Empty results are cached as well, so a site with no file costs at most one read per
            // TTL.
            cache.put(siteId, new Cached(loaded, nanoClock.getAsLong()));
            return loaded;
        }
    }

    private boolean fresh(Cached cached) {
        // Compares elapsed nanoseconds, which stays correct across nanoTime wraparound. With a 60
        // s TTL, an entry loaded at t is fresh at t+59 s and stale at exactly t+60 s, because the
        // comparison is strictly less-than. A null entry is always stale.
        return cached != null && nanoClock.getAsLong() - cached.loadedAtNanos() < TTL.toNanos();
    }

    /**
     * Publica (o reemplaza) el showcase del sitio: escribe el archivo y
     * actualiza el cache bajo el monitor, y después notifica el cambio de
     * contenido.
     *
     * @throws IllegalArgumentException si el texto está vacío o en blanco
     */
    public Showcase publish(String siteId, String text) {
        // A null text is treated as blank and rejected.
        String clean = text == null ? "" : text.strip();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("the showcase text is blank");
        }
        // The length is checked after stripping. Example: a 2500-character text keeps only its
        // first 2000 characters.
        if (clean.length() > MAX_TEXT) {
            clean = clean.substring(0, MAX_TEXT);
        }
        Showcase showcase = new Showcase(clean, Instant.now());
        synchronized (locks.computeIfAbsent(siteId, k -> new Object())) {
            try {
                // Instant.toString writes ISO-8601, which parseInstant reads back with
                // Instant.parse.
                files.writeText(siteId, FILE, yaml.writeValueAsString(
                    new ShowcaseFile(showcase.text(), showcase.updatedAt().toString())));
            } catch (IOException e) {
                // If the write fails, the cache is left unchanged and no notification is sent.
                throw new UncheckedIOException("publishing the runway-demo showcase of site " + siteId, e);
            }
            // Storing the new value directly lets readers see it at once without rereading the
            // file.
            cache.put(siteId, new Cached(Optional.of(showcase), nanoClock.getAsLong()));
        }
        // If this notification reaches DemoShowcaseSource.onCatalogChanged, that call evicts the
        // entry just stored, and the next read reloads the file just written.
        changes.changed(siteId, DemoShowcaseSource.SOURCE_KEY, DemoShowcaseSource.ID);
        return showcase;
    }

    /**
     * Despublica el showcase: borra el archivo y deja el cache vacío bajo el
     * monitor; notifica el cambio solo si había archivo.
     */
    public boolean unpublish(String siteId) {
        boolean deleted;
        synchronized (locks.computeIfAbsent(siteId, k -> new Object())) {
            try {
                // delete reports whether a file existed.
                deleted = files.delete(siteId, FILE);
            } catch (IOException e) {
                throw new UncheckedIOException("unpublishing the runway-demo showcase of site " + siteId, e);
            }
            // The cache is marked empty even when there was nothing to delete.
            cache.put(siteId, new Cached(Optional.empty(), nanoClock.getAsLong()));
        }
        // No notification is sent when there was no file.
        if (deleted) {
            changes.changed(siteId, DemoShowcaseSource.SOURCE_KEY, DemoShowcaseSource.ID);
        }
        return deleted;
    }

    /** Descarta el cache del sitio para que la próxima lectura vuelva a leer el
     *  archivo. */
    public void evict(String siteId) {
        cache.remove(siteId);
    }

    /** Lee y parsea el archivo del sitio; vacío si no existe, no parsea o está
     *  vacío (un showcase corrupto se degrada a "sin pieza", no rompe). */
    private Optional<Showcase> load(String siteId) {
        try {
            Optional<String> text = files.readText(siteId, FILE);
            // A missing or whitespace-only file means nothing is published.
            if (text.isEmpty() || text.get().isBlank()) {
                return Optional.empty();
            }
            ShowcaseFile file = yaml.readValue(text.get(), ShowcaseFile.class);
            // A document without usable text also counts as nothing published.
            if (file == null || file.text() == null || file.text().isBlank()) {
                return Optional.empty();
            }
            // A missing or malformed updatedAt becomes Instant.EPOCH instead of failing the whole
            // read.
            return Optional.of(new Showcase(file.text(), parseInstant(file.updatedAt())));
        } catch (IOException | JacksonException | IllegalArgumentException e) {
            log.warn("runway-demo showcase of site {} could not be read: {}", siteId, e.toString());
            return Optional.empty();
        }
    }

    private static Instant parseInstant(String value) {
        try {
            return value == null ? Instant.EPOCH : Instant.parse(value);
        } catch (DateTimeParseException e) {
            return Instant.EPOCH;
        }
    }
}
