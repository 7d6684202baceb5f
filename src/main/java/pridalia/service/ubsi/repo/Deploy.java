/*
 * Command-line deployer that reads a JSON deploy file and fills ${key} placeholders from
 * deploy.properties. It then either resolves the service jar through Maven or takes prebuilt jars
 * from the local repository directory, and hands everything to ServiceDeploy.deploy for the
 * container at host and port. It writes statics shared with other classes (MavenUtil.RepoUrl,
 * MavenUtil.RepoList and ServiceDeploy.resourcePath), and the Maven ones must be set before
 * MavenUtil.rebuildRepo. With -check it only prints a dependency list and stops.
 */
package pridalia.service.ubsi.repo;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.eclipse.aether.artifact.Artifact;

import pridalia.ubsi.cli.Request;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.Info;
import pridalia.ubsi.container.ServiceContext;

/**
 * 服务部署程序，部署配置从JSON文件中读取
 */
public class Deploy {

    public String maven_url;                        // 远程仓库地址
    public List<Config.RepoAddr> maven_repo;       // 私有仓库地址
    public String resource_path;                    // 资源文件所在目录
    public String service_name;                     // 服务名
    public String service_class;                    // 服务类名
    public String jar_group;                        // jar包信息
    public String jar_artifact;
    public String jar_version;
    public Object config;                           // 服务配置
    public List<Info.Lib> dependencies;        // 非maven环境下部署使用的依赖包列表

    /**
     * Field descriptions printed as the file-format help when main gets no arguments; the keys
     * match the JSON field names above.
     */
    static Map<String, String> help = Util.toMap(
            "maven_url", "Maven远程仓库的URL地址",
            "maven_repo", "Maven私有仓库列表，格式：[{\"url\":\"xxx\",\"user\":\"xxx\",\"password\":\"xxx\"}]，可以没有user/password",
            "resource_path", "资源文件所在目录，没有可以为\"\"",
            "service_name", "服务名字，null表示过滤器",
            "service_class", "服务的Java类的名字",
            "jar_group", "Jar包的GroupId",
            "jar_artifact", "Jar包的ArtifactId",
            "jar_version", "Jar包的Version",
            "config", "服务的配置参数（支持占位符${...}, 当前目录下需要有deploy.properties文件）",
            "dependencies", "服务依赖的jar包，用于非maven环境下的部署"
    );

    static String PROP_FILE = "deploy.properties";

    /**
     * Returns null when the file is missing. Otherwise reads it into one buffer sized by
     * available(), decodes it as UTF-8, substitutes placeholders and maps the JSON onto Deploy
     * with Util.json2Type.
     */
    static Deploy readDeployFile(String file) throws Exception {
        File f = new File(file);
        if (!f.exists()) return null;
        String json;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[in.available()];
            in.read(buf);
            json = new String(buf, "utf-8");
        }

        // 支持占位符处理
        f = new File(PROP_FILE);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                Properties prop = new Properties();
                prop.load(in);
                for (String key : prop.stringPropertyNames()) {
                    String v = prop.getProperty(key);
                    // Backslashes and quotes are escaped so the value stays valid inside a JSON
                    // string, then quoteReplacement stops replaceAll from reading $ or \ as group
                    // references; e.g. the value C:\x becomes C:\\x in the JSON text.
                    v = Matcher.quoteReplacement(v.replace("\\", "\\\\").replace("\"", "\\\""));  // JSON字符串转义
                    // Dots in the key are escaped so they match literally, e.g. db.host gives the
                    // pattern \$\{db\.host\}, which does not match dbXhost.
                    key = key.replaceAll("\\.", "\\\\.");
                    json = json.replaceAll("\\$\\{" + key + "\\}", v);
                }
            }
        }

        return Util.json2Type(json, Deploy.class);
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("\n运行说明: Deploy deploy_file [host] [port] [-check] [-local]");
            System.out.println("\tdeploy_file: 指定部署文件");
            System.out.println("\thost: 目标容器所在的主机地址");
            System.out.println("\tport: 目标容器的端口号，必须出现在host参数之后");
            System.out.println("\t-check: 查看服务的依赖jar包并下载到本地repository目录下，不做部署，不能与-local同时出现");
            System.out.println("\t-local: 使用本地repository目录下的jar包进行部署，不使用maven环境");
            System.out.println("\n部署文件的格式说明:");
            Request.printJson(new TreeMap<>(Deploy.help));
            return;
        }

        String file, host;
        int port;
        boolean check = false, local = false;
        file = args[0];
        host = null;
        port = 7112;
        // The first argument that is not a flag becomes host, and each later one re-parses port,
        // so d.json -check srv 8000 gives check on, host srv, port 8000. A non-numeric port throws
        // here, before the try block.
        for (int i = 1; i < args.length; i++) {
            if ("-local".equals(args[i])) {
                local = true;
            }
            else if ("-check".equals(args[i])) {
                check = true;
            }
            else {
                if (host == null) host = args[i];
                else port = Integer.parseInt(args[i]);
            }
        }

        if (host == null) host = "localhost";

        long start = System.currentTimeMillis();
        DecimalFormat df = new DecimalFormat("000.000");
        try {
            ServiceDeploy.addLog(null, df, start, "开始运行，读取部署文件");
            Deploy deploy = Deploy.readDeployFile(file);
            if (deploy == null) {
                throw new Exception("部署文件 " + file + " 未找到");
            }

            Database.Service srv = new Database.Service();
            srv.name = Util.checkEmpty(deploy.service_name);
            srv.jclass = Util.checkEmpty(deploy.service_class);

            Database.Jar jar = new Database.Jar();
            jar.group = Util.checkEmpty(deploy.jar_group);
            jar.artifact = Util.checkEmpty(deploy.jar_artifact);
            jar.version = Util.checkEmpty(deploy.jar_version);

            List<Artifact> depends = null;
            // -local skips Maven entirely: each listed lib becomes an artifact whose file is
            // repository/<group path>/<artifact>/<version>/<jarFile>. For example, a.b:c:1.0 with
            // c-1.0.jar maps to repository/a/b/c/1.0/c-1.0.jar on a slash-separated system.
            if (local) {
                if (deploy.dependencies == null || deploy.dependencies.isEmpty()) {
                    throw new Exception("部署文件中未发现\"dependencies\"依赖包列表");
                }
                depends = new ArrayList<>();
                MavenUtil.Repo repo = new MavenUtil.Repo();
                for (Info.Lib lib : deploy.dependencies) {
                    File f = new File(MavenUtil.getJarPath(lib.groupId, lib.artifactId, lib.version)
                            + File.separator + lib.jarFile);
                    Artifact artifact = repo.artifact(lib.groupId, lib.artifactId, lib.version).setFile(f);
                    depends.add(artifact);
                }
            }
            else {
                // These statics must be set before rebuildRepo, which reads them to rebuild the
                // remote repository list.
                MavenUtil.RepoUrl = Util.checkEmpty(deploy.maven_url);
                MavenUtil.RepoList = deploy.maven_repo;
                MavenUtil.rebuildRepo();
                ServiceDeploy.addLog(null, df, start, "获取最新的JAR包");

                // newest=true deletes the cached files of this version first, so the jar is
                // fetched again from the remotes.
                MavenUtil.getArtifact(jar.group, jar.artifact, jar.version, true);

                // Lists the resolved dependencies, minus the container's system libraries, as
                // Info.Lib entries in the shape the deploy file's dependencies field takes for
                // -local. The return comes before Context.startup, so nothing is deployed.
                if (check) {
                    deploy.dependencies = new ArrayList<>();
                    ServiceDeploy.addLog(null, df, start, "查找JAR包的依赖关系");
                    depends = MavenUtil.getDependency(jar.group, jar.artifact, jar.version, false);
                    for (Artifact dep : depends) {
                        String gid = dep.getGroupId();
                        String aid = dep.getArtifactId();
                        String ver = dep.getBaseVersion();
                        if (ServiceContext.isSysLib(gid, aid, ver)) {
                            continue;
                        }
                        Info.Lib lib = new Info.Lib();
                        lib.jarFile = dep.getFile().getName();
                        lib.groupId = gid;
                        lib.artifactId = aid;
                        lib.version = ver;
                        deploy.dependencies.add(lib);
                    }
                    System.out.print("\n\"dependencies\": ");
                    Request.printJson(deploy.dependencies);
                    return;
                }
            }

            ServiceDeploy.addLog(null, df, start, "启动UBSI Consumer，开始部署");
            // Starts the consumer context with "."; at this point depends is filled on the -local
            // path and still null on the plain Maven path.
            Context.startup(".");

            String config = null;
            if (deploy.config != null) {
                // The config object parsed from the deploy file is serialized back to a JSON
                // string for the deploy call.
                config = new Gson().toJson(deploy.config);
            }

            ServiceDeploy.resourcePath = deploy.resource_path;

            // 执行部署
            ServiceDeploy.deploy(new int[1], host, port, srv, jar, null, df, start, config, depends);
        } catch (Exception e) {
            // Any failure inside the try, including a missing deploy file, is logged and printed,
            // and shutdown below still runs.
            ServiceDeploy.addLog(null, df, start, "部署失败!\n");
            e.printStackTrace();
        }
        Context.shutdown();
    }

}
