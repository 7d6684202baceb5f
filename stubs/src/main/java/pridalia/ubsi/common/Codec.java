// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.common;

import com.google.gson.Gson;

/** 数据编码 */
public class Codec {

    /** 把容器的应答（Map/List等基本结构）转换为指定的类 */
    public static <T> T toType(Object data, Class<T> cls) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(data), cls);
    }
}
