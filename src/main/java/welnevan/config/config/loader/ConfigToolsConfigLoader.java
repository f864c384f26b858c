/*
 * Reads configtool.json from a given folder into the settings object.
 */
package welnevan.config.config.loader;

import welnevan.config.model.ConfigToolConfigDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class ConfigToolsConfigLoader
{
    public static final String CONFIG_FILE_NAME = "configtool.json";

    public static ConfigToolConfigDTO getConfigObj(String dir)
    {
        File file = new File(dir, CONFIG_FILE_NAME);
        try
        {
            // A fresh default ObjectMapper fails on a missing file, bad JSON or unknown keys; each
            // failure becomes an UncheckedIOException naming the absolute path.
            return new ObjectMapper().readValue(file, ConfigToolConfigDTO.class);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException("Cannot read config tool settings " + file.getAbsolutePath(), ex);
        }
    }
}
