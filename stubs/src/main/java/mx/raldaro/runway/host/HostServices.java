/*
 * Stand-in host: messages, access checks and a plain CAPTCHA, each as the host would hand them in.
 */
package mx.raldaro.runway.host;

import java.util.Locale;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.model.CaptchaWidget;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.Messages;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/** The services the plugin takes as beans, beside the sites, the files and the catalog. */
@Configuration(proxyBeanMethods = false)
public class HostServices {

    /** Codes from the message bundle, else the fallback, filled in by MessageFormat. */
    @Bean
    public Messages messages(MessageSource bundle) {
        return new Messages() {
            @Override
            public String site(String siteId, Locale locale, String code, String fallback, Object... args) {
                return bundle.getMessage(code, args, fallback, locale);
            }

            @Override
            public String console(String code, String fallback, Object... args) {
                return bundle.getMessage(code, args, fallback, LocaleContextHolder.getLocale());
            }
        };
    }

    /** Whether the signed-in user holds the authority; also "authz" for @PreAuthorize. */
    @Bean("authz")
    public AccessCheck accessCheck() {
        return permission -> {
            Authentication user = SecurityContextHolder.getContext().getAuthentication();
            return user != null && user.getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority).anyMatch(permission::equals);
        };
    }

    /** A plain CAPTCHA: a sum to answer, on for the sites that ask for it. */
    @Bean
    public CaptchaService captchaService(HostSites sites) {
        return new CaptchaService() {
            @Override
            public CaptchaWidget widgetForSite(String siteId) {
                boolean on = sites.config(siteId).map(HostProperties.Site::captcha).orElse(false);
                return on ? new CaptchaWidget(true, "captcha-answer",
                        "<label>How much is 2 + 3? <input name=\"captcha-answer\" required></label>")
                        : new CaptchaWidget(false, "", "");
            }

            @Override
            public boolean verify(String siteId, String token, String clientIp) {
                return token != null && token.strip().equals(String.valueOf(2 + 3));
            }
        };
    }
}
