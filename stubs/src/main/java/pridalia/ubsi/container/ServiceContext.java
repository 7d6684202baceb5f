// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.container;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** 微服务的运行环境，数据文件是本地目录中的JSON文件 */
public class ServiceContext {

    String localPath;

    public ServiceContext(String localPath) {
        this.localPath = new File(localPath).getAbsolutePath();
        new File(this.localPath).mkdirs();
    }

    public String getLocalPath() {
        return localPath;
    }

    /** 读取数据文件，不存在时返回null */
    public <T> T readDataFile(String name, Class<T> cls) throws Exception {
        File file = new File(localPath, name);
        if (!file.exists()) return null;
        return new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), cls);
    }

    public void saveDataFile(String name, Object data) throws Exception {
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(data);
        Files.writeString(new File(localPath, name).toPath(), json, StandardCharsets.UTF_8);
    }

    /** 是否运行环境的类路径中已有的Jar包 */
    public static boolean isSysLib(String groupId, String artifactId, String version) {
        String jar = artifactId + "-" + version + ".jar";
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (new File(path).getName().equals(jar)) return true;
        }
        return false;
    }
}
