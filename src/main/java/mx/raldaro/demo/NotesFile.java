/*
 * Wraps the list of notes that is persisted for a site.
 */
package mx.raldaro.demo;

import java.util.List;

/**
 * Forma persistida del archivo de notas del sitio.
 */
public record NotesFile(List<Note> notes) {

    public NotesFile {
        // A null list becomes empty, and List.copyOf makes an immutable copy.
        notes = notes == null ? List.of() : List.copyOf(notes);
    }

    public static NotesFile empty() {
        return new NotesFile(List.of());
    }
}
