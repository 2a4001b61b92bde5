/*
 * Produces an HTML fragment that the host places in the head of each rendered page of a site.
 * render reads the site's plugin settings and the deployment props once, then appends its parts in
 * a fixed order, each on its own line. key names the block to the host, and headInputs names the
 * configuration file it depends on.
 */
package mx.raldaro.demo;

import java.util.List;

import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * Adds the demo's block to the {@code <head>} of rendered pages: a marker comment, a generator
 * {@code <meta>} tag, the notice stylesheet when the site enables the notice, and the analytics
 * script when the site enables analytics and a write key is configured.
 */
public class DemoAnalyticsHead implements HeadContributor {

    private final DemoAppProps props;
    private final PluginSettings settings;

    public DemoAnalyticsHead(DemoAppProps props, PluginSettings settings) {
        this.props = props;
        this.settings = settings;
    }

    @Override
    public String key() {
        return "runway-demo/analytics";
    }

    @Override
    public String render(HeadContext ctx) {
        // Fetched once per render for the site being rendered, and both flags below read from this
        // one view.
        SettingsView site = settings.site(ctx.site().id());
        StringBuilder out = new StringBuilder();
        // Visible in the page source, so a reviewer can tell where this block came from.
        out.append("\n<!-- runway-demo 1.0.0")
                .append(ctx.noindex() ? " (noindex)" : "").append(" -->");
        // The label is escaped because it goes inside an attribute value. Generator never holds a
        // blank label, so the tag always has content.
        out.append("\n<meta name=\"generator\" content=\"")
                .append(Html.escape(props.getGenerator().getLabel())).append("\">");
        // The notice widget's stylesheet, served from this plugin's static mount.
        if (site.bool("notice.enabled", true)) {
            // notice.enabled defaults to true, so a site that never set it still gets the
            // stylesheet.
            out.append("\n<link rel=\"stylesheet\" href=\"/__plugin/runway-demo/static/css/demo.css\">");
        }
        // Analytics defaults to off and also needs the deployment write key, so a site with
        // analytics.enabled true but a blank key gets no script. Only the escaped site id goes
        // into the tag, and the key itself is not written.
        if (site.bool("analytics.enabled", false) && props.getAnalytics().hasKey()) {
            out.append("\n<script data-demo-analytics=\"1\"")
                    .append(" src=\"/__plugin/runway-demo/static/js/demo-analytics.js\"")
                    .append(" data-site=\"").append(Html.escape(ctx.site().id())).append('"')
                    .append(" defer></script>");
        }
        // With both flags off, the fragment still holds the marker comment and the generator tag.
        return out.toString();
    }

    /** {@code head.per-locale}: this block is declared as varying by the locale being rendered. */
    @Override
    public Capabilities capabilities() {
        return Capabilities.of("head.per-locale");
    }

    /** The one input this block reads. */
    @Override
    public List<String> headInputs(String siteId) {
        // Returns the same single file whatever siteId is passed.
        return List.of("plugins/runway-demo.yml");
    }
}
