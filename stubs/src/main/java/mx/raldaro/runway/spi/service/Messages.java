/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import java.util.Locale;

/** Localized texts: the code in the message bundle, else the fallback, with arguments filled in. */
public interface Messages {

    String site(String siteId, Locale locale, String code, String fallback, Object... args);

    /** In the console request's locale. */
    String console(String code, String fallback, Object... args);
}
