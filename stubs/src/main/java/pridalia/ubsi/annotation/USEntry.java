// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 微服务接口的方法注解 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface USEntry {
    String tips() default "";
    USParam[] params() default {};
    String result() default "";
    boolean readonly() default true;
    int timeout() default 0;            // 超时秒数，0表示容器的缺省值
}
