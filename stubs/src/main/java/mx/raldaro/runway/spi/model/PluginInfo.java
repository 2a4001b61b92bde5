/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** What the host knows of an installed plugin. */
public record PluginInfo(String id, String version, String installDir) {
}
