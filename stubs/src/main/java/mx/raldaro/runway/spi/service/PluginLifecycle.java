/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.PluginInfo;

/** Called when the plugin has started and before it stops. */
public interface PluginLifecycle {

    void started(PluginInfo self);

    void stopping();
}
