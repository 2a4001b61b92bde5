/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;

/** One piece in a site's catalog and the source that lists it. */
public record CatalogEntry(String sourceKey, ContentRef ref) {

    /** The piece's path in the locale's language, else its default path. */
    public String pathFor(Locale locale) {
        return ref.paths().getOrDefault(locale.getLanguage(), ref.path());
    }
}
