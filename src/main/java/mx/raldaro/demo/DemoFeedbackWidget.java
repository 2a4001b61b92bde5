/*
 * Renders the feedback form that posts to the endpoint's feedback path, or nothing when the site's
 * feedback.enabled setting is off; the endpoint reads the same setting, so the form and its
 * handler appear and vanish together. Each render reads the outcome parameter from the current
 * query and, for the four codes the endpoint redirects with, shows a localized notice above the
 * form. The form carries the current page path as "return", the message textarea, the honeypot
 * input and the CAPTCHA provider's fragment, under the field names the endpoint reads back.
 */
package mx.raldaro.demo;

import java.util.Locale;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * The demo feedback form, as a {@link ContentWidget}.
 *
 * <p>The widget only <em>renders</em> — it posts to {@link DemoEndpoints#FEEDBACK_PATH},
 * which does the checking and storing.</p>
 *
 * <ul>
 *   <li><b>Outcome PRG.</b> The endpoint bounces back to the sender's page
 *       ({@code ?demo-feedback=thanks|invalid|captcha|limited}); the widget reads
 *       the query and shows a matching notice.</li>
 *   <li><b>Honeypot.</b> A hidden {@code website} field a human never fills.</li>
 *   <li><b>CAPTCHA</b> rides inside the form as the {@link CaptchaService} widget
 *       fragment.</li>
 *   <li><b>Safe fallback.</b> {@code feedback.enabled} off renders an empty
 *       fragment.</li>
 * </ul>
 */
public class DemoFeedbackWidget implements ContentWidget {

    /** The query parameter the endpoint's per-outcome redirect carries (the PRG back-channel). */
    static final String OUTCOME_PARAM = "demo-feedback";

    private final PluginSettings settings;
    private final Messages messages;
    private final CaptchaService captcha;

    public DemoFeedbackWidget(PluginSettings settings, Messages messages, CaptchaService captcha) {
        this.settings = settings;
        this.messages = messages;
        this.captcha = captcha;
    }

    @Override
    public String key() {
        return "demo-feedback";
    }

    @Override
    public RenderFragment render(WidgetView view) {
        String siteId = view.site().id();
        // Defaults to true, the same default the endpoint uses, so a site with no setting shows
        // the form and accepts its posts.
        if (!settings.site(siteId).bool("feedback.enabled", true)) {
            return RenderFragment.empty();
        }
        Locale locale = view.locale();
        // Every character outside A-Z, a-z, 0-9, underscore and dash becomes a dash, so "a b/1"
        // gives "rw-demo-feedback-a-b-1" and the value holds no quote or angle bracket when
        // written unescaped into the id and for attributes.
        String fieldId = "rw-demo-feedback-" + view.instanceId().replaceAll("[^A-Za-z0-9_-]", "-");
        // A blank path falls back to "/"; the endpoint vets this value again with safeLocalPath
        // when it comes back, so what is written here only decides where a genuine post returns.
        String back = view.path().isBlank() ? "/" : view.path();

        StringBuilder html = new StringBuilder()
                .append("<link rel=\"stylesheet\" href=\"/__plugin/runway-demo/static/css/demo.css\">")
                .append("<div class=\"rw-demo-feedback\">");
        // The PRG outcome notice.
        String outcome = outcomeText(siteId, locale, view.query().get(OUTCOME_PARAM));
        // Unknown or absent codes give "", so a query carrying any other demo-feedback value shows
        // no notice at all.
        if (!outcome.isEmpty()) {
            html.append("<p class=\"rw-demo-notice rw-demo-notice-info\" role=\"status\">")
                    .append(Html.escape(outcome)).append("</p>");
        }
        // Message texts and the return path go through Html.escape, fieldId needs none after the
        // replaceAll above, and the CAPTCHA fragment is appended as markup; maxlength equals
        // DemoNotesStore.MAX_TEXT, so the browser stops input where append would truncate anyway.
        html.append("<form method=\"post\" action=\"").append(DemoEndpoints.FEEDBACK_PATH).append("\">")
                .append("<input type=\"hidden\" name=\"return\" value=\"")
                .append(Html.escape(back)).append("\">")
                .append("<label for=\"").append(fieldId).append("\">")
                .append(Html.escape(text(siteId, locale, "runwaydemo.feedback.label", "Leave a message")))
                .append("</label>")
                .append("<textarea id=\"").append(fieldId).append("\" name=\"message\" rows=\"3\" maxlength=\"")
                .append(DemoNotesStore.MAX_TEXT).append("\" required></textarea>")
                // Honeypot: hidden from humans and assistive tech, irresistible to naive bots.
                .append("<div class=\"rw-demo-hp\" aria-hidden=\"true\"><label>Website ")
                .append("<input type=\"text\" name=\"website\" tabindex=\"-1\" autocomplete=\"off\"></label></div>")
                // The provider's own CAPTCHA fragment.
                .append(captcha.widgetForSite(siteId).html())
                .append("<button type=\"submit\">")
                .append(Html.escape(text(siteId, locale, "runwaydemo.feedback.send", "Send"))).append("</button>")
                .append("</form>")
                .append("</div>");
        return RenderFragment.of(html.toString());
    }

    /** The notice text for a PRG outcome code, or {@code ""} for an unknown/absent one (no outcome, no notice). */
    private String outcomeText(String siteId, Locale locale, String outcome) {
        // A query without the outcome parameter gives null here, and so no notice.
        if (outcome == null) {
            return "";
        }
        return switch (outcome) {
            case "thanks" -> text(siteId, locale, "runwaydemo.feedback.thanks", "Thank you — your message was kept.");
            case "invalid" -> text(siteId, locale, "runwaydemo.feedback.invalid", "Please write a message first.");
            case "limited" -> text(siteId, locale, "runwaydemo.feedback.limited",
                    "Too many messages from your address — please try again in a minute.");
            case "captcha" -> text(siteId, locale, "runwaydemo.feedback.captcha",
                    "Please complete the challenge and try again.");
            default -> "";
        };
    }

    /**
     * Every visible string of the widget goes through the site's Messages with an English default
     * alongside.
     */
    private String text(String siteId, Locale locale, String code, String fallback) {
        return messages.site(siteId, locale, code, fallback);
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("widget.form");
    }
}
