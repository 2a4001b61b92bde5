/*
 * Stand-in host: starts and stops the plugin, and hands each site event to every listener.
 */
package mx.raldaro.runway.host;

import java.util.Comparator;
import java.util.List;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.service.PluginLifecycle;
import mx.raldaro.runway.spi.service.SiteEventListener;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** Events go to every SiteEventListener bean synchronously, Phase.SOURCE first. */
@Component
public class HostEvents {

    private final ObjectProvider<SiteEventListener> listeners;
    private final ObjectProvider<PluginLifecycle> lifecycles;
    private final PluginInfo plugin;

    public HostEvents(ObjectProvider<SiteEventListener> listeners, ObjectProvider<PluginLifecycle> lifecycles,
            PluginInfo plugin) {
        this.listeners = listeners;
        this.lifecycles = lifecycles;
        this.plugin = plugin;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void started() {
        lifecycles.orderedStream().forEach(l -> l.started(plugin));
    }

    @EventListener(ContextClosedEvent.class)
    public void stopping() {
        lifecycles.orderedStream().forEach(PluginLifecycle::stopping);
    }

    private List<SiteEventListener> ordered() {
        return listeners.orderedStream().sorted(Comparator.comparing(SiteEventListener::phase)).toList();
    }

    public void lifecycle(SiteLifecycleEvent event) {
        ordered().forEach(l -> l.onSiteLifecycle(event));
    }

    public void settings(SettingsChange change) {
        ordered().forEach(l -> l.onSettingsChanged(change));
    }

    public void catalog(CatalogChange change) {
        ordered().forEach(l -> l.onCatalogChanged(change));
    }
}
