package welnevan.flexfilter.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

public final class QuerySqlParser {

    /**
   * Parses the provided WHERE clause string into a JSqlParser Expression object.
   *
   * @param whereClause SQL string representing the WHERE clause.
   * @return the parsed Expression object.
   * @throws JSQLParserException if the condition cannot be parsed.
   */
    public static Expression parse(String whereClause) throws JSQLParserException {
        return CCJSqlParserUtil.parseCondExpression(whereClause);
    }


    /**
   * Parses the provided WHERE template string as an SQL condition into a JSqlParser Expression object,
   * after replacing placeholder parameters with their corresponding values.
   *
   * <p> Placeholders in the template must be in the format <code>:parameterName</code>,
   * and this method replaces each occurrence of <code>:parameterName</code> with the
   * SQL-formatted string representation of the corresponding value in the parameters map.</p>
   *
   * @param whereTemplate the WHERE clause template containing named parameters (e.g., <code>:parameterName</code>).
   * @param parameters    a map of parameter names to their values, used to replace placeholders in the WHERE clause.
   * @return the parsed {@link Expression} representing the condition.
   * @throws JSQLParserException if the query cannot be parsed.
   * @deprecated Use {@link #parse(String)} whenever possible.
   */
    @Deprecated
    public static Expression parse(String whereTemplate, Map<String, Object> parameters) throws JSQLParserException {
        String resolvedQuery = replaceParameters(whereTemplate, parameters);
        return CCJSqlParserUtil.parseCondExpression(resolvedQuery);
    }        


    /**
     * Returns null for a null or empty template, which is then handed to the parser.
     */
    private static String replaceParameters(String whereTemplate, Map<String, Object> parameters){
        if(whereTemplate == null || whereTemplate.isEmpty())
            return null;
            
        String result = whereTemplate;
        // A placeholder is replaced only where no word character follows, so ":id" leaves ":idx"
        // alone.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String placeholder = ":" + entry.getKey();
            String replacement = formatValueForSql(entry.getValue());

            result = result.replaceAll(Pattern.quote(placeholder) + "(?!\\w)", Matcher.quoteReplacement(replacement));
        }
        return result;
    }


    private static String formatValueForSql(Object value) {
        if (value == null) return "NULL";

        // Every non-null value becomes a quoted SQL string, numbers included, e.g. 5 becomes '5'
        // and O'Brien becomes 'O''Brien'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

}
