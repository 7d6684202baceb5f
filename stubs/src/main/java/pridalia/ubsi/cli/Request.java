// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.cli;

import com.google.gson.GsonBuilder;

/** 命令行请求的输出 */
public class Request {

    /** 以缩进格式的JSON输出到控制台 */
    public static void printJson(Object data) {
        System.out.println(new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create().toJson(data));
    }
}
