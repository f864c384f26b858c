/*
 * Secret lookup settings; isValid holds only when region and secret name are both non-empty.
 */
package welnevan.config.model;

import com.google.common.base.Strings;

import lombok.Data;

@Data
public class SecretManagerConfig
{
    private String region;
    private String secretName;

    public boolean isValid()
    {
        return !Strings.isNullOrEmpty(region) && !Strings.isNullOrEmpty(secretName);
    }
}
