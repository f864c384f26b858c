/*
 * Fetches config files over HTTP from a config center and feeds each one into ConfigValueTools.
 * Every configured file name is tried under every override prefix, lowest level first, as a GET of
 * url/prefix+name. A file that is found is registered at its prefix's level with the given
 * listener before its body is stored.
 */
package welnevan.config.configcenter;

import welnevan.config.config.ConfigValueTools;
import welnevan.config.config.listener.IConfigChangeListener;
import welnevan.config.configcenter.common.ConfigOverrideTools;
import welnevan.config.model.ConfigCenterConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 配置中心加载：按级别前缀逐个拉取文件，仅加载一次
 */
public class ConfigCenterService
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigCenterService.class);

    private final ConfigCenterConfig config;

    public ConfigCenterService(ConfigCenterConfig config)
    {
        this.config = config;
    }

    public void load(IConfigChangeListener listener)
    {
        // One client serves every request; only the connection has a 10-second timeout.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        for (Map.Entry<String, Integer> level : ConfigOverrideTools.getLevels().entrySet())
        {
            for (String fileName : config.getFileNames())
            {
                // With prefixes "" and "p.", the file app.properties is fetched as app.properties
                // and then as p.app.properties.
                String name = level.getKey() + fileName;
                try
                {
                    HttpRequest request = HttpRequest.newBuilder(URI.create(config.getUrl() + "/" + name)).GET().build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                    if (response.statusCode() != 200)
                    {
                        logger.debug("config center has no {} (status {})", name, response.statusCode());
                        // A missing file, or any other non-200 status, is skipped and logged at
                        // debug level.
                        continue;
                    }
                    ConfigValueTools.registerListener(name, level.getValue(), listener);
                    ConfigValueTools.update(name, response.body());
                }
                catch (Exception ex)
                {
                    // Any failure is logged, and the loop moves on to the next file.
                    logger.error("Failed to load {} from config center {}", name, config.getUrl(), ex);
                }
            }
        }
    }
}
