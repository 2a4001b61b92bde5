/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

/** Routes a plugin serves on the public site. */
public interface EndpointContributor {

    String key();

    List<Route> routes();

    RouteResponse handle(RouteRequest request);

    Capabilities capabilities();
}
