/*
 * Annotation for marking types and methods, kept only at source level, included in generated
 * documentation, and inherited by subclasses of an annotated class.
 */
package cn.lanvalia.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.SOURCE)
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Beta {
}
