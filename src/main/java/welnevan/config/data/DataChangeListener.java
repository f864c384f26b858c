package welnevan.config.data;

import welnevan.config.model.ConfigValueDTO;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run compares the config data with the last run's and reports it when it differs.
 */
public class DataChangeListener implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger(DataChangeListener.class);

    private final long queryInterval;
    private final Map<String, ConfigValueDTO> configMap;
    private final IDataChangeListener listener;
    /**
     * Starts empty, so an empty config on the first run reports nothing.
     */
    private Map<String, String> lastData = new HashMap<>();

    public DataChangeListener(long queryInterval, Map<String, ConfigValueDTO> configMap, IDataChangeListener listener)
    {
        this.queryInterval = queryInterval;
        this.configMap = configMap;
        this.listener = listener;
    }

    public long getQueryInterval()
    {
        return queryInterval;
    }

    @Override
    public void run()
    {
        // Only values are compared, so a change of level alone is not reported.
        Map<String, String> data = new HashMap<>();
        configMap.forEach((key, valueDTO) -> data.put(key, valueDTO.getValue()));
        if (data.equals(lastData))
        {
            return;
        }
        // Set before the listener runs, so a listener that fails is not called again for the same
        // data.
        lastData = data;
        try
        {
            // A copy, so the listener cannot alter the snapshot kept for the next comparison.
            listener.onDataChange(new HashMap<>(data));
        }
        catch (Exception ex)
        {
            // An exception escaping run() would cancel every later run of the schedule.
            logger.error("data change listener failed", ex);
        }
    }
}
