/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** A piece's URL path in one language. */
public record LocalizedUrl(String language, String path) {
}
