/*
 * Callers register a file's level and listener first and then pass its text to update. update
 * splits properties files into keys and stores any other file whole under its own name. Per-file
 * levels and listeners live in static maps keyed by file name, and registering again replaces
 * both.
 */
package welnevan.config.config;

import welnevan.config.config.listener.IConfigChangeListener;
import welnevan.config.model.ConfigValueDTO;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts file contents into {@link AbstractConfigTools#configMap}, honouring each file's override
 * level, and reports changed values to the file's listener.
 */
public final class ConfigValueTools extends AbstractConfigTools
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigValueTools.class);

    /**
     * Extensions whose files are parsed as properties; the set starts with only "properties" and
     * is only ever added to.
     */
    private static final Set<String> propertiesExtSet = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> fileLevels = new ConcurrentHashMap<>();
    private static final Map<String, IConfigChangeListener> fileListeners = new ConcurrentHashMap<>();

    static
    {
        propertiesExtSet.add("properties");
    }

    public static void addExtSet(Set<String> extSet)
    {
        if (extSet != null)
        {
            propertiesExtSet.addAll(extSet);
        }
    }

    public static void registerListener(String fileName, int level, IConfigChangeListener listener)
    {
        // A null listener removes the file's old listener but still records the level.
        fileLevels.put(fileName, level);
        if (listener == null)
        {
            fileListeners.remove(fileName);
        }
        else
        {
            fileListeners.put(fileName, listener);
        }
    }

    /**
     * Synchronized so that two update calls cannot interleave their level checks and writes.
     */
    public static synchronized void update(String fileName, String content)
    {
        // The extension match is case-sensitive, and a name with no extension gives an empty
        // string.
        if (!propertiesExtSet.contains(FilenameUtils.getExtension(fileName)))
        {
            put(fileName, fileName, content);
            return;
        }
        Properties properties = new Properties();
        try
        {
            properties.load(new StringReader(Strings.nullToEmpty(content)));
        }
        catch (IOException | IllegalArgumentException ex)
        {
            logger.error("Failed to read {} as properties", fileName, ex);
            return;
        }
        properties.stringPropertyNames().forEach(key -> put(fileName, key, properties.getProperty(key)));
    }

    private static void put(String fileName, String key, String value)
    {
        int level = fileLevels.getOrDefault(fileName, 0);
        ConfigValueDTO old = configMap.get(key);
        // Equal levels overwrite, so the later file wins; for example, a key held at level 2
        // ignores a level-1 file but is replaced by another level-2 file.
        if (old != null && old.getLevel() > level)
        {
            return;
        }
        configMap.put(key, new ConfigValueDTO(value, level));
        String oldValue = old == null ? null : old.getValue();
        IConfigChangeListener listener = fileListeners.get(fileName);
        // The old == null check also catches a new key whose value is null, which Objects.equals
        // alone would miss.
        if (listener != null && (old == null || !Objects.equals(oldValue, value)))
        {
            listener.onChange(key, oldValue, value);
        }
    }
}
