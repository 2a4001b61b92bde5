/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** The page whose head is being rendered. */
public record HeadContext(SiteView site, boolean noindex) {
}
