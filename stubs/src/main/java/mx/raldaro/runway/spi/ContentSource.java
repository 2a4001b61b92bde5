/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteView;

/** A plugin's source of content pieces, listed in the site's catalog and served at their paths. */
public interface ContentSource {

    String key();

    List<ContentRef> enumerate(SiteView site);

    Optional<ContentRef> resolve(SiteView site, String path, Locale locale);

    ContentBody body(SiteView site, String id, Locale locale);

    String indexableText(SiteView site, String id, Locale locale);

    Capabilities capabilities();
}
