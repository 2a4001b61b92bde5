/*
 * Keeps a list of notes per site in a YAML file read and written through PluginSiteFiles, with
 * every read and every read-modify-write append done under a per-site lock object. list parses the
 * file and substitutes the welcome note when nothing is stored; count and recent are built on
 * list, so they see the same substitution. append reads the current list, on first use stores the
 * welcome note ahead of the new one, adds the note, trims to the cap from the front and writes the
 * whole file back.
 */
package mx.raldaro.demo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mx.raldaro.runway.spi.service.PluginSiteFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * This plugin's per-site notes: one YAML file per site, {@code notes.yml}, reached
 * through {@link PluginSiteFiles}.
 *
 * <ul>
 *   <li><b>Read failures are not fatal.</b> {@link #list} logs a warning and answers
 *       with no notes when the file cannot be read; a site with no stored notes gets
 *       the {@link #welcome() welcome note}.</li>
 *   <li><b>One monitor per site</b> keeps read-modify-write appends within an
 *       instance from losing each other's notes.</li>
 *   <li><b>Caps bound the write path.</b> {@link #MAX_NOTES} entries per site (the
 *       oldest roll off) and {@link #MAX_TEXT} characters per note keep a flood from
 *       growing the file without limit.</li>
 * </ul>
 */
public class DemoNotesStore {

    /** The file name, inside the site's plugin folder. */
    static final String FILE = "notes.yml";
    /** The per-site cap; appending beyond it rolls the oldest notes off the front. */
    static final int MAX_NOTES = 200;
    /** The per-note text cap; longer submissions are truncated before storage. */
    static final int MAX_TEXT = 1000;
    /** The id of the default note a fresh store shows. */
    static final String WELCOME_ID = "welcome";

    private static final Logger log = LoggerFactory.getLogger(DemoNotesStore.class);

    private final PluginSiteFiles files;
    /**
     * Unknown YAML properties are ignored, so a file carrying extra keys still parses into
     * NotesFile.
     */
    private final YAMLMapper yaml = YAMLMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();
    /** One lock per site id: read-modify-write appends never interleave within an instance. */
    private final ConcurrentMap<String, Object> locks = new ConcurrentHashMap<>();

    public DemoNotesStore(PluginSiteFiles files) {
        this.files = files;
    }

    private Object lockFor(String siteId) {
        // computeIfAbsent makes two threads asking for a new site get the same lock object; locks
        // are never removed, so the map grows by one entry per site id seen.
        return locks.computeIfAbsent(siteId, k -> new Object());
    }

    /**
     * This site's notes, oldest first. A site with no stored notes gets the
     * {@linkplain #welcome() welcome note}; an unreadable file gives an empty list.
     */
    public List<Note> list(String siteId) {
        // Taken under the same lock as append, so within this instance a list never interleaves
        // with an append for the same site.
        synchronized (lockFor(siteId)) {
            NotesFile file;
            try {
                file = read(siteId);
            } catch (IOException | JacksonException e) {
                // A missing or blank file is not an error, since read returns an empty NotesFile
                // for it; only I/O or parse failures arrive here.
                log.warn("runway-demo notes of site {} could not be read: {}", siteId, e.toString());
                return List.of();
            }
            // The welcome note is returned without being stored, and its timestamp stays "" until
            // append stores it.
            return file.notes().isEmpty() ? List.of(welcome()) : file.notes();
        }
    }

    /** The default note for a site with no stored notes. */
    static Note welcome() {
        return new Note(WELCOME_ID,
                "Welcome — this note is data the runway-demo plugin keeps for this site "
                        + "in its own folder; it travels in full backups and is left out of "
                        + "transfer copies.",
                "", Note.ORIGIN_SYSTEM);
    }

    /**
     * Append one note: trimmed and capped to {@link #MAX_TEXT} characters, stamped
     * now, assigned a fresh id, stored after the existing notes (the oldest roll off
     * past {@link #MAX_NOTES}); returns the site's note count afterward. Fails when
     * the file cannot be read or written.
     */
    public int append(String siteId, String text, String origin) {
        // Trimmed and capped before the lock is taken: a 1500-character message keeps its first
        // 1000, and null becomes an empty note.
        String clean = text == null ? "" : text.strip();
        if (clean.length() > MAX_TEXT) {
            clean = clean.substring(0, MAX_TEXT);
        }
        synchronized (lockFor(siteId)) {
            try {
                List<Note> notes = new ArrayList<>(read(siteId).notes());
                // One ISO-8601 instant string stamps both the welcome note and the new note.
                String now = Instant.now().toString();
                if (notes.isEmpty()) {
                    // Store the welcome note shown so far ahead of the first real note.
                    Note shown = welcome();
                    // Rebuilt with the current time because welcome() carries "" as its timestamp.
                    notes.add(new Note(shown.id(), shown.text(), now, shown.origin()));
                }
                notes.add(new Note(newId(), clean, now, origin));
                // Two hundred stored notes plus one new make 201, and the subList keeps the last
                // 200, dropping the oldest; it is copied into a new ArrayList so the written list
                // is not a view of the longer one.
                if (notes.size() > MAX_NOTES) {
                    notes = new ArrayList<>(notes.subList(notes.size() - MAX_NOTES, notes.size()));
                }
                write(siteId, new NotesFile(notes));
                return notes.size();
            } catch (IOException e) {
                throw new UncheckedIOException("storing a runway-demo note for site " + siteId, e);
            } catch (JacksonException unparsable) {
                // A parse failure is wrapped in IOException so callers see one exception type;
                // unlike list, append never treats an unparsable file as empty, so it never writes
                // over one.
                throw new UncheckedIOException("storing a runway-demo note for site " + siteId,
                        new IOException(unparsable));
            }
        }
    }

    /** The number of notes {@link #list} returns. */
    public int count(String siteId) {
        // Includes the unstored welcome note, so a site with nothing stored counts 1 and an
        // unreadable file counts 0.
        return list(siteId).size();
    }

    /** The {@code limit} most recent notes, newest first. */
    public List<Note> recent(String siteId, int limit) {
        List<Note> all = list(siteId);
        // Takes the tail of the oldest-first list and reverses it: five notes with limit 3 give
        // notes 5, 4, 3, and a limit above the size returns all of them.
        return all.subList(Math.max(0, all.size() - limit), all.size()).reversed();
    }

    private NotesFile read(String siteId) throws IOException {
        Optional<String> text = files.readText(siteId, FILE);
        // An absent or blank file reads as no notes, as does content that parses to null below.
        if (text.isEmpty() || text.get().isBlank()) {
            return NotesFile.empty();
        }
        NotesFile parsed = yaml.readValue(text.get(), NotesFile.class);
        return parsed == null ? NotesFile.empty() : parsed;
    }

    private void write(String siteId, NotesFile file) throws IOException {
        files.writeText(siteId, FILE, yaml.writeValueAsString(file));
    }

    /** A fresh note id: time-based, lowercase base 36, prefixed. */
    private static String newId() {
        // Base 36 of System.nanoTime(); a value of 1295 prints as "zz", giving "n-zz".
        return "n-" + Long.toString(System.nanoTime(), 36);
    }
}
