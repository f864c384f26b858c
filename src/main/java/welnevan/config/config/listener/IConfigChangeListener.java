/*
 * Callback for one config key that was added or whose value changed.
 */
package welnevan.config.config.listener;

public interface IConfigChangeListener
{
    void onChange(String key, String oldValue, String newValue);
}
