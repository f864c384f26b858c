/*
 * Adds a where text to the inherited request fields; equality compares both.
 */
package welnevan.flexfilter.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class QueryRequest extends AbstractQueryRequest {
    private String where;
}
