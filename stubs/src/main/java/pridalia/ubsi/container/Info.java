// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.container;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;

/** 容器的信息结构 */
public class Info {

    /** 接口参数的定义 */
    public static class Param {
        public String name;
        public String type;
        public String tips;
    }

    /** 微服务接口的定义 */
    public static class EntryBase {
        public String name;
        public String tips;
        public List<Param> params;
        public String result;
        public boolean readonly;
        public int timeout;

        /** 从接口方法及其注解读取定义，第一个参数(ServiceContext)不计入 */
        public void load(Method method, USEntry use) {
            name = method.getName();
            tips = use.tips();
            result = use.result();
            readonly = use.readonly();
            timeout = use.timeout();
            params = new ArrayList<>();
            USParam[] ups = use.params();
            java.lang.reflect.Type[] types = method.getGenericParameterTypes();
            for (int i = 1; i < types.length; i++) {
                Param p = new Param();
                p.type = types[i].getTypeName();
                p.name = i - 1 < ups.length ? ups[i - 1].name() : "arg" + i;
                p.tips = i - 1 < ups.length ? ups[i - 1].tips() : null;
                params.add(p);
            }
        }
    }

    /** 依赖的Jar包 */
    public static class Lib {
        public String groupId;
        public String artifactId;
        public String version;
        public String jarFile;
    }

    /** 过滤器的运行信息 */
    public static class FRuntime {
        public String class_name;
    }

    /** 容器的运行信息 */
    public static class Runtime {
        public Map<String, Object> services;    // 微服务名字 -> 运行信息
        public List<FRuntime> filters;
    }
}
