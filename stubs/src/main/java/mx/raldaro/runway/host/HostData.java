/*
 * Stand-in host: a site's plugin files, settings and secrets on disk under the data folder.
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

import org.springframework.stereotype.Component;

import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * {@code <data>/<site>/plugins/<plugin>/<name>} for the plugin's files, and
 * {@code <data>/<site>/plugins/<plugin>.yml} (secrets: {@code <plugin>.secrets.yml}) for its
 * settings, read afresh on each call.
 */
@Component
public class HostData implements PluginSiteFiles, PluginSettings {

    private final HostProperties props;
    private final YAMLMapper yaml = YAMLMapper.builder().build();

    public HostData(HostProperties props) {
        this.props = props;
    }

    private Path plugins(String siteId) {
        return props.dataDir().resolve(siteId).resolve("plugins");
    }

    private Path file(String siteId, String name) {
        return plugins(siteId).resolve(props.plugin().id()).resolve(name);
    }

    public Path settingsFile(String siteId) {
        return plugins(siteId).resolve(props.plugin().id() + ".yml");
    }

    @Override
    public Optional<String> readText(String siteId, String name) throws IOException {
        Path path = file(siteId, name);
        return Files.exists(path) ? Optional.of(Files.readString(path)) : Optional.empty();
    }

    @Override
    public void writeText(String siteId, String name, String text) throws IOException {
        write(file(siteId, name), text);
    }

    public void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    @Override
    public boolean delete(String siteId, String name) throws IOException {
        return Files.deleteIfExists(file(siteId, name));
    }

    @Override
    public SettingsView site(String siteId) {
        return new SettingsView(read(settingsFile(siteId)));
    }

    @Override
    public Optional<String> secret(String siteId, String key) {
        Object value = read(plugins(siteId).resolve(props.plugin().id() + ".secrets.yml")).get(key);
        return Optional.ofNullable(value).map(Object::toString);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read(Path path) {
        try {
            String text = Files.exists(path) ? Files.readString(path) : "";
            Map<String, Object> values = text.isBlank() ? null : yaml.readValue(text, Map.class);
            return values == null ? Map.of() : values;
        } catch (IOException e) {
            throw new IllegalStateException("reading " + path, e);
        }
    }
}
