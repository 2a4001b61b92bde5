/*
 * Inspects one rendered page and returns findings, reading the site's settings afresh on every
 * call. The title limit is the base of 60 scaled by the site's ratio; the three checks run
 * independently, so one page can get all three findings, and the ignore list is applied last, by
 * finding code.
 */
package mx.raldaro.demo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * A quality check over three classic SEO omissions: it warns when the title is too
 * long, notes when the meta description is missing, and reports an error when no
 * {@code <h1>} appears in the resolved HTML.
 *
 * <p>Per-site settings:</p>
 *
 * <ul>
 *   <li>{@code quality.title-warn-ratio} — fraction of the base title limit that
 *       triggers a warning (default {@code 1.0} = 60 chars; {@code 0.5} halves the
 *       threshold, higher defers the nag);</li>
 *   <li>{@code quality.ignore-codes} — finding codes to suppress, so a site can
 *       silence a nag it doesn't want to see at all.</li>
 * </ul>
 */
public class DemoMetaLengthCheck implements PageQualityCheck {

    private static final int BASE_TITLE_LIMIT = 60;

    private final PluginSettings settings;

    public DemoMetaLengthCheck(PluginSettings settings) {
        this.settings = settings;
    }

    @Override
    public String key() {
        return "runway-demo/meta-length";
    }

    @Override
    public List<Finding> inspect(PageView page) {
        SettingsView s = settings.site(page.site().id());
        double ratio = s.decimal("quality.title-warn-ratio", BigDecimal.ONE).doubleValue();
        // Rounded and floored at 1: a ratio of 0.5 gives 30, 1.25 gives 75, and 0 or a negative
        // ratio gives 1, so any title longer than one character warns.
        int titleLimit = (int) Math.max(1, Math.round(BASE_TITLE_LIMIT * ratio));
        List<String> ignore = s.list("quality.ignore-codes");

        List<Finding> out = new ArrayList<>();
        String title = page.page().title();
        // Strictly greater, so a title of exactly titleLimit characters passes; a null title is
        // not reported.
        if (title != null && title.length() > titleLimit) {
            out.add(Finding.warning("title.too-long",
                    "Title is " + title.length() + " chars; keep it under " + titleLimit
                            + " for search results."));
        }
        // Blank counts as missing, so a description of only spaces still gets the finding.
        if (page.page().description() == null || page.page().description().isBlank()) {
            out.add(Finding.info("description.missing",
                    "This page has no meta description; add one for better search snippets."));
        }
        if (!hasH1(page.resolvedHtml())) {
            out.add(Finding.error("h1.missing", "The rendered page has no <h1> heading."));
        }
        // Ignored findings are still computed and only dropped here, by exact code match.
        return out.stream().filter(f -> !ignore.contains(f.code())).toList();
    }

    private static boolean hasH1(String html) {
        // Lower-cased with Locale.ROOT and searched for "<h1", so "<H1 class=...>" matches; null
        // HTML counts as having no heading.
        return html != null && html.toLowerCase(Locale.ROOT).contains("<h1");
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("quality.seo");
    }
}
