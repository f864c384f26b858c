/*
 * Collects, by reflection over a class and its superclasses, the fields whose OpenAPI Schema
 * annotation has an extension named x-bik-flexfilter with a property indexable whose value is
 * true. All three strings are compared ignoring case, so INDEXABLE=TRUE also qualifies.
 */
package welnevan.flexfilter.core;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

public final class FieldIndexable {

  public static final String OAS_X_BIK_FLEXFILTER = "x-bik-flexfilter";
  public static final String OAS_INDEXABLE = "indexable";

  public static List<Field> getFieldsWithSchema(Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    ReflectionUtils.doWithFields(clazz, field -> {
      if (AnnotationUtils.findAnnotation(field, Schema.class) != null) {
        Schema schema = field.getAnnotation(Schema.class);
        for (Extension extension : schema.extensions()) {
          if (OAS_X_BIK_FLEXFILTER.equalsIgnoreCase(extension.name()) && hasIndexable(extension)){
            fields.add(field);
            // This return leaves the callback for the current field only, so a field is added once
            // even if several extensions match, and the walk goes on to the next field.
            return;
          }
        }
      }
    });
    return fields;
  }

  private static boolean hasIndexable(Extension extension) {
    for (ExtensionProperty p : extension.properties()) {
      if (OAS_INDEXABLE.equalsIgnoreCase(p.name()) && "true".equalsIgnoreCase(p.value()))
        return true;
    }
    return false;
  }
}
