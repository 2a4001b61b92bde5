/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SettingsView;

/** The plugin's per-site settings and secrets. */
public interface PluginSettings {

    SettingsView site(String siteId);

    Optional<String> secret(String siteId, String key);
}
