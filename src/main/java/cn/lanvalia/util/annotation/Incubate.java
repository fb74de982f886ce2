package cn.lanvalia.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记孵化中的代码
 */
@Documented
@Target(value = { ElementType.TYPE, ElementType.METHOD })
@Inherited
@Retention(RetentionPolicy.SOURCE)
public @interface Incubate {

}
