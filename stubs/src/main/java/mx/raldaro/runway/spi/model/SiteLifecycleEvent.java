/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** Something happened to a whole site; wholesale when its content was replaced at once. */
public record SiteLifecycleEvent(String siteId, String kind, boolean wholesale, boolean fromBackup) {
}
