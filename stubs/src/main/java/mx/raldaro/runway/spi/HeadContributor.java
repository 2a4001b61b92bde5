/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.HeadContext;

/** Adds markup to the head of every rendered public page. */
public interface HeadContributor {

    String key();

    String render(HeadContext context);

    Capabilities capabilities();

    List<String> headInputs(String siteId);
}
