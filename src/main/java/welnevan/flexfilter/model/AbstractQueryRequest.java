/*
 * Paging and sorting options, defaulting to page one, unlimited size and ascending order.
 */
package welnevan.flexfilter.model;

import lombok.Data;

@Data
public class AbstractQueryRequest {
    private int page = 1;
    private int size = Integer.MAX_VALUE;
    private String sort;
    private boolean ascending = true;
}
