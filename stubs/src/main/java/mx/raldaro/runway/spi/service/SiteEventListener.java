/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;

/** Receives site events; listeners of Phase.SOURCE hear each event first. */
public interface SiteEventListener {

    enum Phase { SOURCE, LISTENER }

    default Phase phase() {
        return Phase.LISTENER;
    }

    default void onSiteLifecycle(SiteLifecycleEvent event) {
    }

    default void onSettingsChanged(SettingsChange change) {
    }

    default void onCatalogChanged(CatalogChange change) {
    }
}
