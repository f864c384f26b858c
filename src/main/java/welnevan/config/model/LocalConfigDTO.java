/*
 * Local folder settings; recursive is a Boolean, so it may stay null.
 */
package welnevan.config.model;

import lombok.Data;

@Data
public class LocalConfigDTO
{
    private String path;
    /**
     * Polling interval in milliseconds.
     */
    private long refreshInterval = 5000;
    private Boolean recursive;
}
