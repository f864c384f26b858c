/*
 * Runs filter queries against a Spring Data JPA repository. A where string, or a where template
 * with named parameters, is parsed into an expression. That expression becomes a Specification
 * limited to allowed fields, and the query runs with optional sorting and paging. The QueryResult
 * carries the rows, page counts when paged, a sorted flag, and a cacheable flag that is set when
 * the filter uses only equality expressions.
 */
package welnevan.flexfilter;

import welnevan.flexfilter.core.FieldIndexable;
import welnevan.flexfilter.core.QuerySpecificationBuilder;
import welnevan.flexfilter.core.QuerySqlParser;
import welnevan.flexfilter.model.AbstractQueryRequest;
import welnevan.flexfilter.model.ParameterizedQueryRequest;
import welnevan.flexfilter.model.QueryRequest;
import welnevan.flexfilter.model.QueryResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * JPA 实现
 *
 * @param <T> 类型
 */
public class JpaQueryExecutor<T> implements QueryExecutor<T>
{
    private final JpaSpecificationExecutor<T> repository;
    private final Class<T> entityClass;
    private final Set<String> allowedFields;
    private final Map<String, String> fieldNameMapping;

    public JpaQueryExecutor(JpaSpecificationExecutor<T> repository, Class<T> entityClass, Set<String> allowedFields, Map<String, String> fieldNameMapping)
    {
        this.repository = repository;
        this.entityClass = entityClass;
        // The caller's set is copied, so adding schema fields below does not change it.
        this.allowedFields = new HashSet<>(allowedFields);
        this.fieldNameMapping = fieldNameMapping;

        //get from FieldSchema
        FieldIndexable.getFieldsWithSchema(entityClass).forEach(field -> this.allowedFields.add(field.getName()));
    }

    @Override
    public QueryResult<T> execute(QueryRequest request) throws Exception
    {
        Expression expr = QuerySqlParser.parse(request.getWhere());
        return doExecute(expr, request);
    }

    @Override
    public QueryResult<T> executeParameterized(ParameterizedQueryRequest request) throws Exception
    {
        Expression expr = QuerySqlParser.parse(request.getWhereTemplate());
        return doExecute(expr, request);
    }

    private QueryResult<T> doExecute(Expression expr, AbstractQueryRequest request) throws Exception
    {
        Map<String, Object> mapParameters = new HashMap<>();
        if (request instanceof ParameterizedQueryRequest parameterizedQueryRequest)
        {
            // Each parameter name gets a colon prefix, so "age" is stored as ":age". A plain
            // QueryRequest passes an empty map.
            parameterizedQueryRequest.getParameters().forEach((k, v) -> mapParameters.put(":" + k, v));
        }
        // 构建 Specification
        QuerySpecificationBuilder<T> builder = new QuerySpecificationBuilder<>(entityClass, allowedFields, fieldNameMapping, mapParameters);
        Specification<T> spec = builder.build(expr);

        // 构建排序
        Sort orders = this.buildSort(request);
        Pageable pageable = this.buildPageable(request, orders);

        // 执行查询
        QueryResult<T> queryResult = new QueryResult<>();
        if (pageable == null)
        {
            // An unpaged query leaves the total count, page count and page-request flag unset.
            List<T> all = orders == null ? repository.findAll(spec) : repository.findAll(spec, orders);
            queryResult.setResult(all);
        }
        else
        {
            Page<T> jpaResult = repository.findAll(spec, pageable);
            // An empty page leaves the result unset, while the counts are still given.
            if (jpaResult.hasContent())
            {
                queryResult.setResult(jpaResult.getContent());
            }
            queryResult.setTotalCount(jpaResult.getTotalElements());
            queryResult.setPageCount(jpaResult.getTotalPages());
            queryResult.setPageRequest(true);
        }
        queryResult.setSorted(orders != null);
        // The cacheable flag reflects what the builder recorded while building the Specification
        // above.
        queryResult.setCacheable(builder.isOnlyEqualExpression());
        return queryResult;
    }

    private Pageable buildPageable(AbstractQueryRequest request, Sort orders)
    {
        // Integer.MAX_VALUE in either page or size means return all rows, unpaged.
        if (request.getPage() == Integer.MAX_VALUE || request.getSize() == Integer.MAX_VALUE)
        {
            //get all
            return null;
        }

        // Example: page 1 maps to index 0, and page 0 or a negative page also maps to 0. Size is
        // passed unchanged, and Spring's PageRequest.of rejects a size below 1.
        int page = Math.max(request.getPage() - 1, 0); // Page is 0-based
        if (orders == null)
        {
            return PageRequest.of(page, request.getSize());
        }
        return PageRequest.of(page, request.getSize(), orders);
    }

    private Sort buildSort(AbstractQueryRequest request)
    {
        // A null or empty sort string means the query is unsorted.
        if (request.getSort() == null || request.getSort().isEmpty())
        {
            return null;
        }
        // Every comma-separated field is sorted on, in order, and all fields share one direction.
        String[] sortParams = request.getSort().split(",");
        for (int i = 0; i < sortParams.length; i++)
        {
            //trim the params
            sortParams[i] = sortParams[i].trim();
        }
        // The ascending flag sets a single direction for every field.
        Sort.Direction direction = request.isAscending() ? Sort.Direction.ASC : Sort.Direction.DESC;
        return Sort.by(direction, sortParams);
    }
}
