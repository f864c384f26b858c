/*
 * REST endpoints that filter stored items through one shared JpaQueryExecutor, either from
 * query-string parameters or from a JSON parameterized request, plus an endpoint returning
 * ConfigTools3.getI18nString for a language and key. Both item endpoints turn a
 * JSQLParserException into an ApiException with the INVALID_PARAMS code and wrap their results in
 * a paging response through toResponse.
 */
package welnevan.example;

import welnevan.config.config.ConfigTools3;
import welnevan.flexfilter.JpaQueryExecutor;
import welnevan.flexfilter.model.ParameterizedQueryRequest;
import welnevan.flexfilter.model.QueryRequest;
import welnevan.flexfilter.model.QueryResult;
import welnevan.web.domain.ApiException;
import welnevan.web.domain.ApiPagingResponse;
import welnevan.web.domain.ApiResponse;
import welnevan.web.domain.EAppApiErrCode;

import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ItemController {

    private final JpaQueryExecutor<Item> executor;

    public ItemController(ItemRepository repository) {
        // Built once per controller with the field names id, price and created and an empty map;
        // name is not among them.
        this.executor = new JpaQueryExecutor<>(repository, Item.class, Set.of("id", "price", "created"), Map.of());
    }

    /**
     * With no parameters this runs where "id > 0" on page 1 with 10 rows, ascending, and no sort
     * field.
     */
    @GetMapping("/items")
    public ApiPagingResponse<Item> items(@RequestParam(defaultValue = "id > 0") String where,
                                         @RequestParam(defaultValue = "1") int page,
                                         @RequestParam(defaultValue = "10") int size,
                                         @RequestParam(required = false) String sort,
                                         @RequestParam(defaultValue = "true") boolean ascending) throws Exception {
        QueryRequest request = new QueryRequest();
        request.setWhere(where);
        request.setPage(page);
        request.setSize(size);
        request.setSort(sort);
        request.setAscending(ascending);
        try {
            // Page and size are read back from the request object rather than the raw parameters;
            // exceptions other than the parser's propagate unchanged.
            return toResponse(executor.execute(request), request.getPage(), request.getSize());
        } catch (JSQLParserException e) {
            throw new ApiException(EAppApiErrCode.INVALID_PARAMS.getCode(), "Invalid where: " + where);
        }
    }

    @PostMapping("/items/query")
    public ApiPagingResponse<Item> query(@RequestBody ParameterizedQueryRequest request) throws Exception {
        try {
            return toResponse(executor.executeParameterized(request), request.getPage(), request.getSize());
        } catch (JSQLParserException e) {
            throw new ApiException(EAppApiErrCode.INVALID_PARAMS.getCode(), "Invalid where: " + request.getWhereTemplate());
        }
    }

    @GetMapping("/i18n")
    public ApiResponse<String> i18n(@RequestParam String lang, @RequestParam String key) {
        ApiResponse<String> response = new ApiResponse<>();
        // Only the result is set; the rest of the response keeps its defaults.
        response.setResult(ConfigTools3.getI18nString(lang, key));
        return response;
    }

    private ApiPagingResponse<Item> toResponse(QueryResult<Item> result, int page, int size) {
        // A paged result reports the total count of matches; otherwise the total is the number of
        // rows returned, so five unpaged items give 5.
        long total = result.isPageRequest() ? result.getTotalCount() : result.getResult().size();
        return ApiPagingResponse.succeed(result.getResult(), total, page, size);
    }
}
