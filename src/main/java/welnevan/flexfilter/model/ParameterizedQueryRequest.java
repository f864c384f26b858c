/*
 * Adds a where template and named parameters to the paging and sorting options.
 */
package welnevan.flexfilter.model;

import java.util.Collections;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ParameterizedQueryRequest extends AbstractQueryRequest {
    private String whereTemplate;
    private Map<String, Object> parameters;

    /**
     * Never returns null: an unset map reads as an empty one.
     */
    public Map<String, Object> getParameters() {
        return parameters == null ? Collections.emptyMap() : parameters;
    }
}
