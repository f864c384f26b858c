/*
 * A default ObjectMapper fills these fields by name; keys absent from the JSON leave objects null
 * and runMode at 0.
 */
package welnevan.config.model;

import java.util.Set;

import lombok.Data;

/**
 * The settings read from configtool.json.
 */
@Data
public class ConfigToolConfigDTO
{
    /**
     * One of {@link welnevan.config.configcenter.common.RunMode}.
     */
    private int runMode;
    private String project;
    private String module;
    private String env;
    private String region;
    private Set<String> propertiesExtension;
    private LocalConfigDTO localConfig;
    private ConfigCenterConfig configCenterConfig;
    private SecretManagerConfig secretManagerConfig;
}
