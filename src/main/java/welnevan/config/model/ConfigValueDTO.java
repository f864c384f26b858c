package welnevan.config.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigValueDTO
{
    /**
     * For a file that is not a properties file, this holds the whole file text.
     */
    private String value;
    /**
     * Override level of the file the value came from; a higher level wins.
     */
    private int level;
}
