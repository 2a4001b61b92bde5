/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** A site's plugin settings were saved; local when saved on this instance. */
public record SettingsChange(String siteId, boolean local) {
}
