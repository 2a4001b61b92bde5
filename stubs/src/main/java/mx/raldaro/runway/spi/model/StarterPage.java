/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.Map;

/** A page a plugin asks the host to install: slug, path, titles by language, HTML and logic. */
public record StarterPage(String slug, String path, Map<String, String> titles, String html, String logic,
        boolean publish) {
}
