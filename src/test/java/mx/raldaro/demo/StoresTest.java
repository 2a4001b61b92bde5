/*
 * Tests DemoNotesStore and DemoShowcaseStore over the host's PluginSiteFiles, reading the raw
 * files to see what was or wasn't written. For notes: the in-memory welcome note, trimming, the
 * length cap, the default origin, roll-off at MAX_NOTES and refusing to overwrite an unreadable
 * file. For the showcase: publish validation, the unpublish result and its activity entry, and the
 * cache, timed with a nanosecond clock moved by hand.
 */
package mx.raldaro.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.UncheckedIOException;
import java.time.Duration;

import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The rules of the notes and showcase stores, over the host's site files. */
class StoresTest extends HostTestBase {

    @Autowired
    PluginSiteFiles files;
    @Autowired
    DemoNotesStore notes;
    @Autowired
    DemoActivity activity;

    @Test
    void welcomeNoteIsShownThenStoredWithTheFirstAppend() throws Exception {
        assertThat(notes.list("demo")).containsExactly(DemoNotesStore.welcome());
        // Nothing is on disk yet. The welcome note is only shown until an append stores it
        // together with the new note.
        assertThat(files.readText("demo", DemoNotesStore.FILE)).isEmpty();
        // append returns the new count: the welcome note plus this one makes 2. The text is stored
        // trimmed.
        assertThat(notes.append("demo", "  padded  ", "console")).isEqualTo(2);
        assertThat(notes.list("demo")).extracting(Note::id).first().isEqualTo(DemoNotesStore.WELCOME_ID);
        assertThat(notes.list("demo").get(0).createdAt()).isNotEmpty();
        assertThat(notes.list("demo").get(1).text()).isEqualTo("padded");
        // 1500 characters are cut to MAX_TEXT, and a null origin is stored as the system origin.
        notes.append("demo", "y".repeat(1500), null);
        assertThat(notes.recent("demo", 1).get(0)).satisfies(n -> {
            assertThat(n.text()).hasSize(DemoNotesStore.MAX_TEXT);
            assertThat(n.origin()).isEqualTo(Note.ORIGIN_SYSTEM);
        });
    }

    @Test
    void oldestNotesRollOffAndRecentIsNewestFirst() {
        // The MAX_NOTES appends plus the welcome note make one too many, so the oldest, the
        // welcome note, rolls off. list is oldest first, starting at "note 1".
        for (int i = 1; i <= DemoNotesStore.MAX_NOTES; i++) {
            notes.append("demo", "note " + i, "console");
        }
        assertThat(notes.count("demo")).isEqualTo(DemoNotesStore.MAX_NOTES);
        assertThat(notes.list("demo").get(0).text()).isEqualTo("note 1");
        assertThat(notes.recent("demo", 3)).extracting(Note::text).containsExactly("note 200", "note 199", "note 198");
        // Asking for more than exist returns every stored note.
        assertThat(notes.recent("demo", 500)).hasSize(DemoNotesStore.MAX_NOTES);
    }

    @Test
    void unparsableNotesFileIsListedEmptyAndNeverOverwritten() throws Exception {
        // The YAML is broken, so list shows no notes, not even the welcome note. append throws
        // instead of replacing the file, and the file keeps its content.
        files.writeText("demo", DemoNotesStore.FILE, "notes: [unclosed\n");
        assertThat(notes.list("demo")).isEmpty();
        assertThat(notes.count("demo")).isZero();
        assertThatThrownBy(() -> notes.append("demo", "lost", "console")).isInstanceOf(UncheckedIOException.class);
        assertThat(files.readText("demo", DemoNotesStore.FILE)).contains("notes: [unclosed\n");
    }

    @Test
    void showcasePublishRules() {
        // Blank text and null text are both refused with IllegalArgumentException.
        assertThatThrownBy(() -> showcase.publish("demo", "  ")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> showcase.publish("demo", null)).isInstanceOf(IllegalArgumentException.class);
        // The leading space is trimmed, then the text is cut to MAX_TEXT.
        assertThat(showcase.publish("demo", " " + "z".repeat(2500)).text()).hasSize(DemoShowcaseStore.MAX_TEXT);
        int changes = activity.recent("demo").size();
        // The first unpublish returns true and records one activity entry. The second finds
        // nothing, returns false and records none.
        assertThat(showcase.unpublish("demo")).isTrue();
        assertThat(activity.recent("demo")).hasSize(changes + 1);
        assertThat(showcase.unpublish("demo")).isFalse();
        assertThat(activity.recent("demo")).hasSize(changes + 1);
    }

    @Test
    void showcaseCacheAnswersWithinItsTtl(@Autowired ContentChanges changes) throws Exception {
        long[] now = {0};
        // A separate store built outside Spring shares the files and change events but has its own
        // cache and clock.
        DemoShowcaseStore store = new DemoShowcaseStore(files, changes, () -> now[0]);
        store.publish("demo", "cached");
        // This write bypasses the store, so the copy cached at time 0 stays in use until its TTL
        // runs out.
        files.writeText("demo", DemoShowcaseStore.FILE, "text: on disk\nupdatedAt: nonsense\n");
        now[0] = DemoShowcaseStore.TTL.minus(Duration.ofSeconds(1)).toNanos();
        assertThat(store.current("demo")).map(Showcase::text).contains("cached");
        // At exactly TTL the entry is stale and the file is read again. The unparsable updatedAt
        // becomes the epoch.
        now[0] = DemoShowcaseStore.TTL.toNanos();
        assertThat(store.current("demo")).hasValueSatisfying(s -> {
            assertThat(s.text()).isEqualTo("on disk");
            assertThat(s.updatedAt()).isEqualTo(java.time.Instant.EPOCH);
        });
        // The reread at TTL refreshed the cache with the clock unchanged, so this write stays
        // unseen until evict() drops the entry.
        files.writeText("demo", DemoShowcaseStore.FILE, "text: evicted\n");
        assertThat(store.current("demo")).map(Showcase::text).contains("on disk");
        store.evict("demo");
        assertThat(store.current("demo")).map(Showcase::text).contains("evicted");
    }
}
