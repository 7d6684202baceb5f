// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.consumer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * 微服务请求：[服务名, 接口名, 参数...] 以Java序列化发给容器，应答为结果或异常。
 * 每个请求使用自己的连接，不保持连接
 */
public class Context {

    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 7112;

    Object[] request;

    /** params: [接口名, 参数...] */
    public static Context request(String service, Object... params) {
        Context context = new Context();
        context.request = new Object[params.length + 1];
        context.request[0] = service;
        System.arraycopy(params, 0, context.request, 1, params.length);
        return context;
    }

    /** 直连指定的容器 */
    public <T> T direct(String host, int port) throws Exception {
        try (Socket socket = new Socket(host, port)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            Object res = new ObjectInputStream(socket.getInputStream()).readObject();
            if (res instanceof Exception) throw (Exception) res;
            return (T) res;
        }
    }

    /** 发给缺省的容器 */
    public <T> T call() throws Exception {
        return direct(DEFAULT_HOST, DEFAULT_PORT);
    }

    /** 启动Consumer，请求不需要预先建立的连接 */
    public static void startup(String dir) {
    }

    public static void shutdown() {
    }
}
