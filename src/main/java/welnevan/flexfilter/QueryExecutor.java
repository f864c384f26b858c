/*
 * Defines how a filter query runs for entity type T, from either a plain where request or a
 * parameterized template, returning a QueryResult.
 */
package welnevan.flexfilter;

import welnevan.flexfilter.model.ParameterizedQueryRequest;
import welnevan.flexfilter.model.QueryRequest;
import welnevan.flexfilter.model.QueryResult;

public interface QueryExecutor<T>
{
    QueryResult<T> execute(QueryRequest request) throws Exception;

    QueryResult<T> executeParameterized(ParameterizedQueryRequest request) throws Exception;
}
