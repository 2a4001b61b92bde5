/*
 * Stand-in host: the sites of application.yml and the site of the current request.
 */
package mx.raldaro.runway.host;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.Sites;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Sites by id, and by the host name of the request. */
@Component
public class HostSites implements Sites, RequestContext {

    private final HostProperties props;

    public HostSites(HostProperties props) {
        this.props = props;
    }

    @Override
    public Optional<SiteView> find(String siteId) {
        return config(siteId).map(HostProperties.Site::view);
    }

    public Optional<HostProperties.Site> config(String siteId) {
        return props.sites().stream().filter(s -> s.id().equals(siteId)).findFirst();
    }

    public Optional<HostProperties.Site> byHost(String hostName) {
        return props.sites().stream().filter(s -> s.hostName().equalsIgnoreCase(hostName)).findFirst();
    }

    @Override
    public Optional<SiteView> site() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes request) {
            return byHost(request.getRequest().getServerName()).map(HostProperties.Site::view);
        }
        return Optional.empty();
    }
}
