/*
 * Turns a JSqlParser condition tree into a Spring Data JPA Specification for entity T.
 * parseExpression recurses through AND, OR and NOT nodes and turns each comparison into a lambda
 * that builds a Criteria predicate only when the Specification runs. Field names are checked
 * against allowedFields and renamed through fieldNameMapping while parsing, so a rejected field
 * fails the build before any query runs. Right-hand values are looked up in paramMapping or
 * unquoted, then converted to the attribute's Java type at query time. onlyEqualExpression is
 * state shared across build calls and is never reset.
 */
package welnevan.flexfilter.core;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;

import org.springframework.data.jpa.domain.Specification;

public class QuerySpecificationBuilder<T> {

  /**
   * Starts true and is cleared by parseExpression at the first node that is not a list, AND, OR or
   * equality; a later build on the same instance cannot set it back.
   */
  private boolean onlyEqualExpression = true;
  private final Class<T> entityClass;
  /**
   * Matched against the field name exactly as JSqlParser prints it, before any renaming through
   * fieldNameMapping.
   */
  private final Set<String> allowedFields;

  private final Map<String, String> fieldNameMapping;
  /**
   * Must not be null, because replaceParameter calls isEmpty on it; fieldNameMapping, by contrast,
   * may be null.
   */
  private final Map<String, Object> paramMapping;

  /**
   *
   * @param entityClass
   * @param allowedFields
   * @param fieldNameMapping map con chiave il nome con cui viene passato il singolo campo e come valore il nome della colonna sul db
   * @param paramMapping map con chiave il nome con cui viene passato il singolo parametro e come valore il valore effettivo del parametro
   */
  public QuerySpecificationBuilder(Class<T> entityClass, Set<String> allowedFields, Map<String, String> fieldNameMapping, Map<String, Object> paramMapping) {
    this.entityClass = entityClass;
    this.allowedFields = allowedFields;
    this.fieldNameMapping = fieldNameMapping;
    this.paramMapping = paramMapping;
  }

  /**
   * Expr already parsed
   *
   * @param expr: JsqlParser Expression
   * @return Specification
   * @throws Exception
   */
  public Specification<T> build(Expression expr) throws Exception {
    return parseExpression(expr);
  }

  /**
   * Where always passed as String
   *
   * @param whereClause: String with where clause
   * @return Sepecification
   * @throws Exception
   */
  public Specification<T> build(String whereClause) throws Exception {
    return build(QuerySqlParser.parse(whereClause));
  }

  /**
   *  Check whether the parsed expressions were equality only based
   * @return
   */
  public boolean isOnlyEqualExpression() {
    return onlyEqualExpression;
  }

  /**
   * True only when every leaf under the AND and OR nodes is an equality; for a list node only its
   * first element is checked.
   */
  private boolean checkEqualExpr(Expression expr){
    if (expr instanceof ExpressionList) {
      ExpressionList exprList = (ExpressionList) expr;
      return checkEqualExpr ((Expression) exprList.get(0));
    }
    else if (expr instanceof AndExpression) {
      AndExpression andExpr = (AndExpression) expr;
      return checkEqualExpr(andExpr.getLeftExpression()) && checkEqualExpr(andExpr.getRightExpression());
    } else if (expr instanceof OrExpression) {
      OrExpression orExpr = (OrExpression) expr;
      return checkEqualExpr(orExpr.getLeftExpression()) && checkEqualExpr(orExpr.getRightExpression());
    } else  return expr instanceof EqualsTo;
  }


  private Specification<T> parseExpression(Expression expr) throws Exception {
    // Only the first element of a list node is followed, which covers a parenthesised single
    // condition.
    if (expr instanceof ExpressionList) {
      ExpressionList exprList = (ExpressionList) expr;
      return parseExpression((Expression) exprList.get(0));
    } else if (expr instanceof AndExpression) {
      AndExpression andExpr = (AndExpression) expr;
      // Both sides are parsed at once, so a disallowed field anywhere in the tree throws during
      // build.
      return parseExpression(andExpr.getLeftExpression()).and(parseExpression(andExpr.getRightExpression()));
    } else if (expr instanceof OrExpression) {
      OrExpression orExpr = (OrExpression) expr;
      return parseExpression(orExpr.getLeftExpression()).or(parseExpression(orExpr.getRightExpression()));
    } else if (expr instanceof EqualsTo) {
      EqualsTo eqExpr = (EqualsTo) expr;
      return simpleComparison(eqExpr.getLeftExpression(), eqExpr.getRightExpression(), "=");
    } else {
      // Reached by every other node type, including one that then throws as unsupported, so the
      // flag is cleared even when the build fails.
      onlyEqualExpression = false;
    }
    if (expr instanceof NotEqualsTo) {
      NotEqualsTo neExpr = (NotEqualsTo) expr;
      return simpleComparison(neExpr.getLeftExpression(), neExpr.getRightExpression(), "!=");
    } else if (expr instanceof GreaterThan) {
      GreaterThan gtExpr = (GreaterThan) expr;
      return simpleComparison(gtExpr.getLeftExpression(), gtExpr.getRightExpression(), ">");
    } else if (expr instanceof GreaterThanEquals) {
      GreaterThanEquals gteExpr = (GreaterThanEquals) expr;
      return simpleComparison(gteExpr.getLeftExpression(), gteExpr.getRightExpression(), ">=");
    } else if (expr instanceof MinorThan) {
      MinorThan ltExpr = (MinorThan) expr;
      return simpleComparison(ltExpr.getLeftExpression(), ltExpr.getRightExpression(), "<");
    } else if (expr instanceof MinorThanEquals) {
      MinorThanEquals lteExpr = (MinorThanEquals) expr;
      return simpleComparison(lteExpr.getLeftExpression(), lteExpr.getRightExpression(), "<=");
    } else if (expr instanceof InExpression) {
      InExpression inExpr = (InExpression) expr;
      return inExpression(inExpr);
    } else if (expr instanceof Between) {
      Between betweenExpr = (Between) expr;
      return betweenExpression(betweenExpr);
    } else if (expr instanceof IsNullExpression) {
      IsNullExpression isNullExpr = (IsNullExpression) expr;
      return isNullExpression(isNullExpr);
    } else if (expr instanceof NotExpression) {
      NotExpression notExpr = (NotExpression) expr;
      return notExpression(notExpr);
    } else {
      // Other operators, such as LIKE, end here.
      throw new UnsupportedOperationException("Unsupported expression: " + expr);
    }
  }

  /**
   * The field and the value text are resolved at parse time; the value is converted inside the
   * lambda, once the attribute's Java type is known from the path. For example, age > '18' on an
   * Integer attribute yields the text 18, then Integer 18, and the comparison runs against
   * path.as(Integer).
   */
  private Specification<T> simpleComparison(Expression left, Expression right, String op) {
    String field = validateField(left.toString());
    String valueStr = replaceParameter(right.toString());
    return (root, query, cb) -> {
      Path<Object> path = root.get(field);
      // Equality uses the raw path, so castField's type limits apply only to ordering operators: a
      // Double attribute works with = but fails on >.
      jakarta.persistence.criteria.Expression expression = op.equals("=") || op.equals("!=") ? path : castField(path);
      // Unlisted types keep the string as it is; bad number text throws NumberFormatException when
      // the predicate is built, not during build.
      Comparable value = castValue(path.getJavaType(), valueStr);
      Predicate predicate;
      switch (op){
      case "=" ->         predicate = cb.equal(path, value);
      case "!=" ->        predicate = cb.notEqual(path, value);
      case ">" ->         predicate = cb.greaterThan(expression, value);
      case ">=" ->        predicate = cb.greaterThanOrEqualTo(expression, value);
      case "<" ->         predicate = cb.lessThan(expression, value);
      case "<=" ->        predicate = cb.lessThanOrEqualTo(expression, value);
      // Unreachable from parseExpression, which passes only the six operators above.
      default ->          throw new UnsupportedOperationException("Unsupported operator: " + op);
      }
      return predicate;
    };
  }

  private Specification<T> inExpression(InExpression expr) {
    String field = validateField(expr.getLeftExpression().toString());
    Expression right = expr.getRightExpression();
    // Only a literal list on the right is accepted; any other right-hand form, such as a subquery,
    // is rejected.
    if (right instanceof ExpressionList) {
      ExpressionList exprList = (ExpressionList) right;
      return (root, query, cb) -> {
        List<Comparable> values = new ArrayList<>();
        List<Expression> list=exprList.getExpressions();
        for(Expression valExpr:list) {
          // Each element's printed text is looked up in paramMapping; a List value there fans out,
          // so an element mapped to [1, 2] contributes both 1 and 2 to the IN set.
          List<String> valueList = replaceParameterList(valExpr.toString());
          valueList.forEach(valueStr -> {
            Comparable value = castValue(root.get(field).getJavaType(), valueStr);
            values.add(value);
          });
        }
        // isNot turns the predicate into NOT IN.
        return expr.isNot() ? cb.not(root.get(field).in(values)) : root.get(field).in(values);
      };
    } else {
      throw new UnsupportedOperationException("Unsupported IN expression");
    }
  }



  private Specification<T> betweenExpression(Between expr) {
    String field = validateField(expr.getLeftExpression().toString());
    String startValueStr = replaceParameter(expr.getBetweenExpressionStart().toString());
    String endValueStr = replaceParameter(expr.getBetweenExpressionEnd().toString());
    return (root, query, cb) -> {
      Path<Object> path = root.get(field);
      // Both bounds go through castField, so the attribute must be one of the five types it
      // accepts; for example, qty BETWEEN 1 AND 10 on a Long attribute compares against Long 1 and
      // Long 10.
      jakarta.persistence.criteria.Expression expression = castField(path);
      Comparable startValue = castValue(path.getJavaType(), startValueStr);
      Comparable endValue = castValue(path.getJavaType(), endValueStr);
      Predicate betweenPredicate = cb.between(expression, startValue, endValue);
      // isNot covers NOT BETWEEN by negating the whole range predicate.
      return expr.isNot() ? cb.not(betweenPredicate) : betweenPredicate;
    };
  }

  private Specification<T> isNullExpression(IsNullExpression expr) {
    String field = validateField(expr.getLeftExpression().toString());
    return (root, query, cb) -> {
      Path<Object> path = root.get(field);
      // No value is converted here, so, unlike the comparisons, any attribute type works.
      return expr.isNot() ? cb.isNotNull(path) : cb.isNull(path);
    };
  }

  private Specification<T> notExpression(NotExpression expr) throws Exception {
    Expression innerExpr = expr.getExpression();
    // The inner expression is parsed now, so its field checks run at build time; only the negation
    // of its predicate waits for query time.
    Specification<T> innerSpec =  parseExpression(innerExpr);
    return (root, query, cb) -> cb.not(innerSpec.toPredicate(root, query, cb));
  }

  private String validateField(String field) {
    // The check uses the name as written in the clause, so allowedFields must list the incoming
    // names, not the mapped ones.
    if (!allowedFields.contains(field)) {
      throw new SecurityException("Field not allowed: " + field);
    }
    // An unmapped name is returned unchanged; with code mapped to productCode, code becomes
    // productCode, which root.get must then resolve as an entity attribute.
    if(fieldNameMapping!=null)
      return fieldNameMapping.getOrDefault(field, field);
    else
      return field;
  }

  @SuppressWarnings("unchecked")
  private jakarta.persistence.criteria.Expression castField(Path<Object> path){
    Class<?> fieldType = path.getJavaType();
    if (fieldType == Integer.class || fieldType == int.class) {
      return path.as(Integer.class);
    } else if (fieldType == Long.class || fieldType == long.class) {
      return path.as(Long.class);
    } else if (fieldType == Boolean.class || fieldType == boolean.class) {
      return path.as(Boolean.class);
    } else if (fieldType.equals(String.class)) {
      return path.as(String.class);
    } else if (fieldType.equals(LocalDate.class)) {
      return path.as(LocalDate.class);
    } else {
      throw new RuntimeException("Unsupported type for greaterThan: " + fieldType);
    }
  }

  @SuppressWarnings("unchecked")
  private Comparable castValue(Class<?> targetType, String valueStr) {
    if (targetType == Integer.class || targetType == int.class) {
      return Integer.valueOf(valueStr);
    } else if (targetType == Long.class || targetType == long.class) {
      return Long.valueOf(valueStr);
    } else if (targetType == Boolean.class || targetType == boolean.class) {
      return Boolean.valueOf(valueStr);
    } else if (targetType == LocalDate.class) {
      return LocalDate.parse(valueStr);
    } else {
      return valueStr;
    }
  }

  /**
   * Method to get the parameter value replacing the parameter field value with what is present in the paramMapping
   *
   * @param valueStr
   * @return
   */
  private String replaceParameter(String valueStr) {
    // The lookup key is the right-hand node's printed text as a whole; a value found there is used
    // through toString and is not unquoted.
    if (!paramMapping.isEmpty()) {
      Object o = paramMapping.get(valueStr);
      if (o != null) {
        return o.toString();
      }
    }

    // A missing key or a null value falls through to this line, so 'it''s' becomes it's.
    return unquote(valueStr);
  }

  /**
   * Same lookup as replaceParameter but returns a list so that a List parameter can fan out into
   * several values; parameter values are taken as they are, and a quoted literal is unquoted.
   */
  private List<String> replaceParameterList(String valueStr) {
    if (!paramMapping.isEmpty()) {
      Object o = paramMapping.get(valueStr);
      if (o != null){
        if (o instanceof List<?> ol){
          return ol.stream().map(Object::toString).collect(Collectors.toList());
        }
        else
          return Collections.singletonList(o.toString());
      }
    }

    // Like replaceParameter, a missing key or a null value yields the unquoted literal, here as a
    // one-element list.
    return Collections.singletonList(unquote(valueStr));
  }

  private static String unquote(String literal) {
    // Strips a single pair of surrounding single quotes ((?s) lets the content span lines), then
    // collapses doubled quotes; text without quotes, such as 42, stays unchanged.
    return literal.replaceAll("(?s)^'(.*)'$", "$1").replace("''", "'");
  }
}
