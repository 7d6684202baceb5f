// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 微服务的生命周期方法：初始化 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface USInit {
}
