/*
 * Keeps the host-supplied PluginInfo from start and logs one line when the plugin starts and one
 * when it stops.
 */
package mx.raldaro.demo;

import mx.raldaro.runway.spi.RunwaySpi;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.PluginLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runway-demo plugin's lifecycle: the host calls {@link #started} once the
 * plugin has started and {@link #stopping} before it stops.
 */
public class DemoLifecycle implements PluginLifecycle {

    private static final Logger log = LoggerFactory.getLogger(DemoLifecycle.class);

    /**
     * volatile so the value written in started is visible to a later stopping call on any thread;
     * null until started runs.
     */
    private volatile PluginInfo self;

    @Override
    public void started(PluginInfo self) {
        this.self = self;
        log.info("{} {} started — install dir {}; built against SPI {}, running on SPI {}",
                self.id(), self.version(), self.installDir(),
                "1.0.0", RunwaySpi.runtimeVersion());
    }

    @Override
    public void stopping() {
        // Read once into a local so the null test and the id() call see the same value; a stop
        // without a prior start logs the fixed plugin name.
        PluginInfo owner = self;
        log.info("{} stopping", owner == null ? "runway-demo" : owner.id());
    }
}
