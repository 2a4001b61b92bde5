/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A content piece: its id and path, paths by language, the languages it has (none: the site's
 * default language alone), titles and descriptions by language, its body template and when it
 * changed.
 */
public record ContentRef(
        String id,
        String path,
        Map<String, String> paths,
        List<String> languages,
        Map<String, String> titles,
        Map<String, String> descriptions,
        String bodyTemplate,
        Instant updatedAt) {

    public static ContentRef of(String id, String path, Map<String, String> paths, List<String> languages,
            Map<String, String> titles, Map<String, String> descriptions, String bodyTemplate, Instant updatedAt) {
        return new ContentRef(id, path, paths, languages, titles, descriptions, bodyTemplate, updatedAt);
    }

    /** Whether the piece is there in the locale's language. */
    public boolean hasLocale(Locale locale, Locale siteDefault) {
        List<String> have = languages.isEmpty() ? List.of(siteDefault.getLanguage()) : languages;
        return have.contains(locale.getLanguage());
    }
}
