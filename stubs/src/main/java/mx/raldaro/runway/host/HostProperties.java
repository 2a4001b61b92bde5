/*
 * Stand-in host: its configuration (runway.host.* in application.yml), not the real host's.
 */
package mx.raldaro.runway.host;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.model.SiteView;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/** The data folder, the plugin, the sites and the users. */
@ConfigurationProperties("runway.host")
public record HostProperties(
        @DefaultValue("data") Path dataDir,
        PluginInfo plugin,
        List<Site> sites,
        List<User> users) {

    /** A site: the request's host name selects it. */
    public record Site(String id, String displayName, Locale defaultLocale, String baseUrl,
            String hostName, String masterHeader, boolean captcha) {

        public SiteView view() {
            return new SiteView(id, displayName, defaultLocale, baseUrl);
        }
    }

    /** A user for HTTP Basic; the password carries its encoding prefix, such as {noop}. */
    public record User(String name, String password, List<String> authorities) {
    }
}
