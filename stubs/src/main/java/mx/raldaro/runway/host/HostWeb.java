/*
 * Stand-in host: serves the plugin's routes and the sites' public pages and content pieces, and
 * two stand-in admin routes that save a site's plugin settings and fire a site lifecycle event.
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.model.WidgetView;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.thymeleaf.ITemplateEngine;
import org.thymeleaf.context.Context;

/** Every request that no other mapping takes, and the stand-in admin routes. */
@Controller
public class HostWeb {

    private static final Pattern SITE_HEADER =
            Pattern.compile("<(\\w+)[^>]*\\sid=\"site-header\"[^>]*>.*?</\\1>", Pattern.DOTALL);
    private static final Pattern WIDGET = Pattern.compile(
            "(<(\\w+)[^>]*\\sdata-widget=\"([^\"/]+)/([^\"]*)\"[^>]*>).*?(</\\2>)", Pattern.DOTALL);

    private final HostSites sites;
    private final HostData data;
    private final HostCatalog catalog;
    private final HostEvents events;
    private final PluginInfo plugin;
    private final ITemplateEngine templates;
    private final ObjectProvider<EndpointContributor> endpoints;
    private final ObjectProvider<ContentWidget> widgets;
    private final ObjectProvider<HeadContributor> heads;
    private final ObjectProvider<ContentSource> sources;

    public HostWeb(HostSites sites, HostData data, HostCatalog catalog, HostEvents events, PluginInfo plugin,
            ITemplateEngine templates, ObjectProvider<EndpointContributor> endpoints,
            ObjectProvider<ContentWidget> widgets, ObjectProvider<HeadContributor> heads,
            ObjectProvider<ContentSource> sources) {
        this.sites = sites;
        this.data = data;
        this.catalog = catalog;
        this.events = events;
        this.plugin = plugin;
        this.templates = templates;
        this.endpoints = endpoints;
        this.widgets = widgets;
        this.heads = heads;
        this.sources = sources;
    }

    @RequestMapping("/**")
    public ResponseEntity<byte[]> serve(HttpServletRequest request) {
        Optional<HostProperties.Site> site = sites.byHost(request.getServerName());
        if (site.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        SiteView view = site.get().view();
        String path = request.getRequestURI().substring(request.getContextPath().length());
        Locale locale = request.getHeader(HttpHeaders.ACCEPT_LANGUAGE) == null ? view.defaultLocale() : request.getLocale();
        Map<String, List<String>> query = query(request.getQueryString());
        for (EndpointContributor endpoint : endpoints.orderedStream().toList()) {
            if (endpoint.routes().stream().anyMatch(r -> r.method().equalsIgnoreCase(request.getMethod())
                    && r.path().equals(path))) {
                return send(endpoint.handle(new RouteRequest(request.getMethod(), path, view, locale, query,
                        form(request, query), headers(request), request.getRemoteAddr(),
                        Optional.ofNullable(request.getHeader(HttpHeaders.ORIGIN)).orElse(""))));
            }
        }
        if (!"GET".equals(request.getMethod())) {
            return ResponseEntity.notFound().build();
        }
        Map<String, String> firsts = new LinkedHashMap<>();
        query.forEach((k, v) -> firsts.put(k, v.get(0)));
        String html = page(site.get(), path, locale, firsts).orElse(null);
        if (html == null) {
            return ResponseEntity.notFound().build();
        }
        String head = heads.orderedStream().map(h -> h.render(new HeadContext(view, false)))
                .collect(Collectors.joining());
        html = html.replaceFirst("</head>", Matcher.quoteReplacement(head + "\n</head>"));
        return ResponseEntity.ok().contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8)).body(html.getBytes(StandardCharsets.UTF_8));
    }

    /** A published page with the master header and its widgets, else the first content piece at the path. */
    private Optional<String> page(HostProperties.Site site, String path, Locale locale, Map<String, String> query) {
        SiteView view = site.view();
        Optional<StarterPage> page = catalog.publishedAt(site.id(), path);
        if (page.isPresent()) {
            String html = widgets(page.get().html(), false, view, locale, path, query);
            if (page.get().logic().contains("#site-header")) {
                String header = widgets(site.masterHeader(), true, view, locale, path, query);
                html = SITE_HEADER.matcher(html).replaceFirst(Matcher.quoteReplacement(header));
            }
            return Optional.of(html);
        }
        for (ContentSource source : sources.orderedStream().toList()) {
            Optional<ContentRef> ref = source.resolve(view, path, locale);
            if (ref.isPresent()) {
                String language = view.defaultLocale().getLanguage();
                Context context = new Context(locale, Map.of(
                        "title", ref.get().titles().getOrDefault(locale.getLanguage(),
                                ref.get().titles().getOrDefault(language, "")),
                        "body", source.body(view, ref.get().id(), locale).html()));
                return Optional.of(templates.process(ref.get().bodyTemplate(), context));
            }
        }
        return Optional.empty();
    }

    /** Each element with data-widget="key/instance" filled with that widget's fragment. */
    private String widgets(String html, boolean chrome, SiteView site, Locale locale, String path,
            Map<String, String> query) {
        return WIDGET.matcher(html).replaceAll(m -> Matcher.quoteReplacement(widgets.orderedStream()
                .filter(w -> w.key().equals(m.group(3))).findFirst()
                .map(w -> m.group(1) + w.render(new WidgetView(site, chrome, locale, m.group(4), path, query)).html()
                        + m.group(5))
                .orElse(m.group())));
    }

    /** Saves the site's plugin settings from the YAML body, then fires the settings events. */
    @PostMapping(HostSecurity.STAND_IN + "sites/{siteId}/settings")
    public ResponseEntity<String> saveSettings(@PathVariable String siteId, @RequestBody String yaml)
            throws IOException {
        if (sites.config(siteId).isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        data.write(data.settingsFile(siteId), yaml);
        events.settings(new SettingsChange(siteId, true));
        events.catalog(new CatalogChange(siteId, CatalogChange.Cause.SETTINGS, null, null, plugin.id(),
                List.of(), List.of(), true));
        return ResponseEntity.ok("saved\n");
    }

    /** Fires a site lifecycle event. */
    @PostMapping(HostSecurity.STAND_IN + "sites/{siteId}/lifecycle")
    public ResponseEntity<String> lifecycle(@PathVariable String siteId, @RequestParam String kind,
            @RequestParam(defaultValue = "false") boolean wholesale,
            @RequestParam(defaultValue = "false") boolean fromBackup) {
        events.lifecycle(new SiteLifecycleEvent(siteId, kind, wholesale, fromBackup));
        return ResponseEntity.ok("fired\n");
    }

    private static ResponseEntity<byte[]> send(RouteResponse response) {
        return ResponseEntity.status(response.status())
                .headers(h -> response.headers().forEach(h::add)).body(response.body());
    }

    private static Map<String, List<String>> query(String queryString) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String pair : queryString == null || queryString.isEmpty() ? new String[0] : queryString.split("&")) {
            String[] kv = pair.split("=", 2);
            out.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** The request's parameters less those of its query string. */
    private static Map<String, List<String>> form(HttpServletRequest request, Map<String, List<String>> query) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        request.getParameterMap().forEach((name, values) -> {
            List<String> rest = new ArrayList<>(List.of(values));
            query.getOrDefault(name, List.of()).forEach(rest::remove);
            if (!rest.isEmpty()) {
                out.put(name, rest);
            }
        });
        return out;
    }

    private static Map<String, String> headers(HttpServletRequest request) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            out.put(name.toLowerCase(Locale.ROOT), request.getHeader(name));
        }
        return out;
    }
}
