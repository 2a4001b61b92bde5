/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;

/** A site as plugins see it; baseUrl is null when the host derives it. */
public record SiteView(String id, String displayName, Locale defaultLocale, String baseUrl) {
}
