/*
 * Every key is written at level 0 over any value and level already held, without going through
 * ConfigValueTools, so no change listener hears of it; deleted files leave their keys in place.
 */
package welnevan.config.file.monitor;

import welnevan.config.model.ConfigValueDTO;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a created or changed properties file into the given map, key by key.
 */
public class PropertyFileListener extends FileAlterationListenerAdaptor
{
    private static final Logger logger = LoggerFactory.getLogger(PropertyFileListener.class);

    private final boolean debug;
    private final Map<String, ConfigValueDTO> configMap;

    public PropertyFileListener(boolean debug, Map<String, ConfigValueDTO> configMap)
    {
        this.debug = debug;
        this.configMap = configMap;
    }

    @Override
    public void onFileCreate(File file)
    {
        load(file);
    }

    @Override
    public void onFileChange(File file)
    {
        load(file);
    }

    private void load(File file)
    {
        Properties properties = new Properties();
        // Bytes that are not valid UTF-8 raise an IOException and are handled like an unreadable
        // file.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }
        catch (IOException | IllegalArgumentException ex)
        {
            // A failed read stores nothing, since keys reach the map only after the whole file has
            // parsed.
            logger.error("Failed to read properties file {}", file.getAbsolutePath(), ex);
            return;
        }
        // For example, a line a=1 replaces a level-2 value of a with "1" at level 0.
        properties.stringPropertyNames().forEach(key -> configMap.put(key, new ConfigValueDTO(properties.getProperty(key), 0)));
    }
}
