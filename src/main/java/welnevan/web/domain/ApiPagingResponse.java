/*
 * Paged API response: succeed stores one page of results plus paging numbers, deriving the page
 * count, over the base success defaults.
 */
package welnevan.web.domain;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ApiPagingResponse<T> extends ApiBaseResponse {
    protected List<T> result;
    protected long totalCount;
    protected long pageCount;
    protected long pageId;
    protected long pageSize;

    public static <T> ApiPagingResponse<T> succeed(List<T> result, long totalCount, int pageId, int pageSize) {
        ApiPagingResponse<T> resp = new ApiPagingResponse<>();
        resp.result = result;
        resp.pageSize = pageSize;
        // A null result forces page 1 and zero counts, ignoring the passed totalCount and pageId.
        if (result == null) {
            resp.pageId = 1;
            resp.pageCount = 0;
            resp.totalCount = 0;
        } else {
            resp.pageId = pageId;
            resp.totalCount = totalCount;
            if (pageSize <= 0) {
                resp.pageCount = 0;
            } else {
                // Rounds up: totalCount 25 with pageSize 10 gives 2 full pages plus a remainder,
                // so pageCount is 3.
                long total_page = resp.totalCount / pageSize;
                resp.pageCount = resp.totalCount % pageSize > 0 ? total_page + 1 : total_page;
            }
        }
        return resp;
    }

    public ApiPagingResponse() {
    }
}
