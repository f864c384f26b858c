package welnevan.config.config;

import welnevan.config.model.ConfigValueDTO;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractConfigTools
{
    /**
     * Polling interval in milliseconds for file changes and data change checks.
     */
    protected static long interval = 5000;

    /**
     * The one store of loaded config values, filled by every load path.
     */
    protected static final Map<String, ConfigValueDTO> configMap = new ConcurrentHashMap<>();

    /**
     * A single daemon thread, so scheduled checks run one at a time and never keep the JVM alive.
     */
    protected static final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1, runnable ->
    {
        Thread thread = new Thread(runnable, "config-data-change");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A null or empty directory falls back to "config".
     */
    public static String replaceDirectoryPath(String dir)
    {
        return Strings.isNullOrEmpty(dir) ? "config" : dir;
    }
}
