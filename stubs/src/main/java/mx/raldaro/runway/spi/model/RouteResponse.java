/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** What a plugin route answers: status, headers and bytes, sent as they are. */
public record RouteResponse(int status, Map<String, String> headers, byte[] body) {

    public static RouteResponse text(int status, String text) {
        return new RouteResponse(status, Map.of("Content-Type", "text/plain; charset=utf-8"),
                text.getBytes(StandardCharsets.UTF_8));
    }

    public static RouteResponse notFound() {
        return text(404, "Not found\n");
    }
}
