/*
 * Config-center base URL and the file names fetched beneath it.
 */
package welnevan.config.model;

import java.util.List;

import lombok.Data;

@Data
public class ConfigCenterConfig
{
    private String url;
    private List<String> fileNames;
}
