/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi;

import mx.raldaro.runway.spi.model.CaptchaWidget;

/** The CAPTCHA provider configured for a site. */
public interface CaptchaService {

    CaptchaWidget widgetForSite(String siteId);

    boolean verify(String siteId, String token, String clientIp);
}
