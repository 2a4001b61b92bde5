/*
 * Renders one notice div per placement, or nothing when notice.enabled is off. Each render reads
 * the site's enabled flag, style and length limit, chooses between the application's banner text
 * and a localized message, truncates to the limit and escapes the text, then wraps it in a div
 * whose modifier class carries the style.
 */
package mx.raldaro.demo;

import java.util.Set;

import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * A per-site notice as a placed widget, with a configurable visual style and a
 * length limit read from the site's settings.
 *
 * <ul>
 *   <li><b>Defaults live in code.</b> Every settings read here supplies its own
 *       default, so a site with no settings renders an {@code info} notice.</li>
 *   <li><b>Style and rules are different things.</b> {@code notice.style} is
 *       CSS-relevant vocabulary — the fragment puts it on a modifier class.
 *       {@code notice.max-chars} is a rendering <em>rule</em> the method applies
 *       itself.</li>
 * </ul>
 */
public class DemoNoticeWidget implements ContentWidget {

    /** The allowed values of the {@code notice.style} setting. */
    private static final Set<String> STYLES = Set.of("info", "warning", "danger");

    /**
     * Application-level properties; only the banner is read from them.
     */
    private final DemoAppProps props;
    private final PluginSettings settings;
    private final Messages messages;

    public DemoNoticeWidget(DemoAppProps props, PluginSettings settings, Messages messages) {
        this.props = props;
        this.settings = settings;
        this.messages = messages;
    }

    @Override
    public String key() {
        return "demo-notice";
    }

    @Override
    public RenderFragment render(WidgetView view) {
        SettingsView site = settings.site(view.site().id());
        if (!site.bool("notice.enabled", true)) {
            return RenderFragment.empty();
        }

        String style = site.string("notice.style", "info");
        // Keeps any setting value outside the three known styles out of the class attribute, where
        // the style is written unescaped.
        if (!STYLES.contains(style)) {
            style = "info"; // defensive: a value outside the vocabulary
        }
        // Defaults to 280, with 1 and 2000 passed as the bounds; the long result is cast to int.
        int maxChars = (int) site.integer("notice.max-chars", 280, 1, 2000);

        // Chrome placements show the configured banner text when it is enabled and
        // set; otherwise the localized notice body is shown.
        String body;
        // All three conditions must hold; a non-chrome placement always gets the localized body,
        // even when a banner is configured.
        if (view.isChrome() && props.getBanner().isEnabled() && !props.getBanner().getText().isBlank()) {
            body = props.getBanner().getText();
        } else {
            // The instance id and the site's display name are passed as the arguments for the {0}
            // and {1} placeholders.
            body = messages.site(view.site().id(), view.locale(), "runwaydemo.notice.body",
                    "This is the runway-demo notice widget (instance \"{0}\") on site \"{1}\".",
                    view.instanceId(), view.site().displayName());
        }

        // Cut before escaping, so the limit counts characters of text, not of entities; maxChars
        // 280 on a 300-character body keeps 280 and adds an ellipsis, making 281.
        if (body.length() > maxChars) {
            body = body.substring(0, maxChars) + "\u2026";
        }
        return RenderFragment.of("<div class=\"rw-demo-notice rw-demo-notice-" + style + "\" role=\"note\">"
                + Html.escape(body) + "</div>");
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("widget.configurable");
    }
}
