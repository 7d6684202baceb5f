// UBSI容器的替身（stand-in）：只应答部署使用的容器命令，状态保存在内存中，文件保存在目录中
package pridalia.ubsi.container;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 运行说明: Container folder [port]<br>
 * 上传的Jar包在folder/lib下，资源文件在folder/resource/服务名下
 */
public class Container {

    static class Installed {
        String jclass;
        String jar;             // groupId:artifactId:version
        String config;
        int status;
    }

    final File folder;
    final Map<String, String> jars = new HashMap<>();          // groupId:artifactId:version -> folder/lib下的文件名
    final Map<String, Installed> services = new HashMap<>();   // 微服务名字 -> 安装信息
    final Map<String, Installed> filters = new HashMap<>();    // 过滤器类名 -> 安装信息
    ServerSocket server;

    public Container(File folder) {
        this.folder = folder;
    }

    /** 在127.0.0.1上监听，port为0时使用空闲端口，返回实际端口 */
    public int start(int port) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    Object[] req = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
                    Object res;
                    try {
                        res = handle(req);
                    } catch (Exception e) {
                        res = e;
                    }
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeObject(res);
                    out.flush();
                } catch (Exception e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        });
        thread.start();
        return server.getLocalPort();
    }

    public void stop() throws Exception {
        server.close();
    }

    static String key(Object g, Object a, Object v) {
        return g + ":" + a + ":" + v;
    }

    Installed installed(String name) {
        return services.containsKey(name) ? services.get(name) : filters.get(name);
    }

    boolean hasFile(String file) {
        return file != null && new File(folder, "lib" + File.separator + file).isFile();
    }

    /** 使用指定Jar包的安装数量 */
    int users(String jar) {
        int count = 0;
        for (Installed ins : services.values()) if (ins.jar.equals(jar)) count++;
        for (Installed ins : filters.values()) if (ins.jar.equals(jar)) count++;
        return count;
    }

    static void write(File file, long offset, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(offset);
            raf.write(data);
        }
    }

    /** 请求：[服务名, 命令, 参数...]，服务名""表示容器自身 */
    synchronized Object handle(Object[] req) throws Exception {
        if (!"".equals(req[0])) throw new Exception("service \"" + req[0] + "\" is not hosted here");
        Object[] p = Arrays.copyOfRange(req, 2, req.length);
        switch ((String) req[1]) {
            case "getRuntime": {
                Map<String, Object> res = new HashMap<>();
                Map<String, Object> srvs = new HashMap<>();
                for (Map.Entry<String, Installed> e : services.entrySet())
                    srvs.put(e.getKey(), new HashMap<>(Map.of("class_name", e.getValue().jclass, "status", e.getValue().status)));
                List<Object> flts = new ArrayList<>();
                for (String jclass : filters.keySet()) flts.add(new HashMap<>(Map.of("class_name", jclass)));
                res.put("services", srvs);
                res.put("filters", flts);
                return res;
            }
            case "hasJar": {
                String file = jars.get(key(p[0], p[1], p[2]));
                return file == null ? -1 : (hasFile(file) ? 1 : 0);
            }
            case "uploadJar":
                write(new File(folder, "lib" + File.separator + p[0]), (Long) p[1], (byte[]) p[2]);
                return null;
            case "putResourceFile": {
                String path = "resource" + File.separator + p[0] + File.separator + p[1];
                write(new File(new File(folder, path), (String) p[2]), (Long) p[3], (byte[]) p[4]);
                return null;
            }
            case "registerJar":     // 依赖的Jar包(p[4])由部署方逐个注册，这里不再记录
                jars.put(key(p[0], p[1], p[2]), (String) p[3]);
                return null;
            case "unregisterJar": {
                String key = key(p[0], p[1], p[2]);
                if (!jars.containsKey(key)) return -1;
                if (users(key) > 0) return 0;
                jars.remove(key);
                return 1;
            }
            case "install": {
                Object[] gav = (Object[]) p[2];
                String key = key(gav[0], gav[1], gav[2]);
                if (!jars.containsKey(key)) throw new Exception("jar " + key + " is not registered");
                Installed ins = new Installed();
                ins.jclass = (String) p[1];
                ins.jar = key;
                if (p[0] == null) filters.put(ins.jclass, ins);
                else services.put((String) p[0], ins);
                return null;
            }
            case "uninstall": {
                Installed ins = services.containsKey(p[0]) ? services.remove(p[0]) : filters.remove(p[0]);
                if (ins == null) throw new Exception(p[0] + " is not installed");
                return users(ins.jar);
            }
            case "setConfig": {
                Installed ins = installed((String) p[0]);
                if (ins == null) throw new Exception(p[0] + " is not installed");
                ins.config = (String) p[1];
                return null;
            }
            case "setStatus": {
                Installed ins = installed((String) p[0]);
                if (ins == null || !hasFile(jars.get(ins.jar))) return false;
                ins.status = (Integer) p[1];
                return true;
            }
            default:
                throw new Exception("unknown command: " + req[1]);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("运行说明: Container folder [port]");
            return;
        }
        int port = new Container(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 7112);
        System.out.println("Container listening on 127.0.0.1:" + port);
    }
}
