/*
 * Holds a result list with paging totals and flags for paging, sorting and caching; flags default
 * to false and counts to zero.
 */
package welnevan.flexfilter.model;

import java.util.List;

import lombok.Data;

@Data
public class QueryResult<T> {
    private List<T> result;
    private boolean pageRequest = false;
    private long totalCount = 0;
    private long pageCount = 0;
    private boolean sorted = false;
    private boolean cacheable = false;
}
