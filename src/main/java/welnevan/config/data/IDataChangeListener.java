/*
 * Receives a full copy of config keys and values after a change.
 */
package welnevan.config.data;

import java.util.Map;

public interface IDataChangeListener
{
    void onDataChange(Map<String, String> data);
}
