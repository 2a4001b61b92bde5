/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;

/** A widget placed in pages by {@code data-widget="key/instance"}. */
public interface ContentWidget {

    String key();

    RenderFragment render(WidgetView view);

    Capabilities capabilities();
}
