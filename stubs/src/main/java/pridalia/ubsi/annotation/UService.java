// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 微服务的类注解 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UService {
    String name();                      // 微服务名字
    String tips() default "";           // 说明
    String version() default "0.0.1";   // 版本号 x.y.z
    boolean release() default false;    // 是否发布版本
    String container() default "";      // 要求的容器版本
    USDepend[] depend() default {};     // 依赖的微服务
    boolean singleton() default false;  // 是否单例
}
