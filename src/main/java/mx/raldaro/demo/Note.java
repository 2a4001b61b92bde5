/*
 * Holds one note's id, text, creation time as a string, and origin. The compact constructor
 * guarantees that text is never null and that origin always has a value.
 */
package mx.raldaro.demo;

/**
 * Una nota de la demo: un texto corto con su procedencia.
 *
 * <p>{@code origin} es la procedencia:
 * <ul>
 *   <li>{@link #ORIGIN_CONSOLE} — capturada desde la consola.</li>
 *   <li>{@link #ORIGIN_VISITOR} — depositada por un visitante del sitio.</li>
 *   <li>{@link #ORIGIN_SYSTEM} — asentada por el propio plugin. Notas sin
 *       origen (o con uno en blanco) se normalizan ahí.</li>
 * </ul>
 */
public record Note(String id, String text, String createdAt, String origin) {

    /** Capturada desde la consola. */
    public static final String ORIGIN_CONSOLE = "console";
    /** Depositada por un visitante del sitio. */
    public static final String ORIGIN_VISITOR = "visitor";
    /** Asentada por el propio plugin. */
    public static final String ORIGIN_SYSTEM = "system";

    public Note {
        text = text == null ? "" : text;
        // A null or blank origin becomes ORIGIN_SYSTEM; other values, including unlisted ones, are
        // kept as given.
        origin = origin == null || origin.isBlank() ? ORIGIN_SYSTEM : origin;
    }
}
