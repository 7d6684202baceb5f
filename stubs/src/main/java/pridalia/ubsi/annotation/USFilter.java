// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 过滤器的类注解 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface USFilter {
    String tips() default "";
    String version() default "0.0.1";
    boolean release() default false;
    USDepend[] depend() default {};
}
