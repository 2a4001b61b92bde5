/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

/** Inspects a page before it is published. */
public interface PageQualityCheck {

    String key();

    List<Finding> inspect(PageView page);

    Capabilities capabilities();
}
