/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** One request to a plugin route. */
public record RouteRequest(
        String method,
        String path,
        SiteView site,
        Locale locale,
        Map<String, List<String>> query,
        Map<String, List<String>> form,
        Map<String, String> headers,
        String clientIp,
        String origin) {

    /** The first value of a query or form parameter. */
    public Optional<String> param(String name) {
        List<String> values = query.containsKey(name) ? query.get(name) : form.get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }
}
