// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 接口参数的说明 */
@Retention(RetentionPolicy.RUNTIME)
public @interface USParam {
    String name();
    String tips() default "";
}
