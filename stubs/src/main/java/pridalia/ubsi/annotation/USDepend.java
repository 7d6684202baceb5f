// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 依赖的微服务 */
@Retention(RetentionPolicy.RUNTIME)
public @interface USDepend {
    String name();                      // 微服务名字
    String version() default "";        // 最低版本，""表示不限
    boolean release() default false;    // 是否要求发布版本
}
