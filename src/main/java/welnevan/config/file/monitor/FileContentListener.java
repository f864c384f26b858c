/*
 * Loads created and changed config files into ConfigValueTools at the level given by their name's
 * prefix, with one shared change listener. Deletions fall to the adaptor's empty default and are
 * ignored.
 */
package welnevan.config.file.monitor;

import welnevan.config.config.ConfigValueTools;
import welnevan.config.config.listener.IConfigChangeListener;
import welnevan.config.configcenter.common.ConfigOverrideTools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a created or changed file into the config store at the level its name gives.
 */
public class FileContentListener extends FileAlterationListenerAdaptor
{
    private static final Logger logger = LoggerFactory.getLogger(FileContentListener.class);

    private final boolean debug;
    private final IConfigChangeListener listener;

    public FileContentListener(boolean debug, IConfigChangeListener listener)
    {
        this.debug = debug;
        this.listener = listener;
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
        // Only the bare name, not the path, decides the level and keys the stored level and
        // listener, so same-named files in different folders share them.
        String name = file.getName();
        try
        {
            String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            // Registered before update so that the level and listener are in place when the values
            // are stored; a failed read registers nothing.
            ConfigValueTools.registerListener(name, ConfigOverrideTools.getLevel(name), listener);
            ConfigValueTools.update(name, content);
        }
        catch (IOException ex)
        {
            logger.error("Failed to read config file {}", file.getAbsolutePath(), ex);
        }
    }
}
