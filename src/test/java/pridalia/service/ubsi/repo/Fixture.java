package pridalia.service.ubsi.repo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import pridalia.ubsi.annotation.USDepend;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USFilter;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

/**
 * 测试的基类，测试环境：内存中的MongoDB，file://的Maven仓库（示例微服务的Jar包依赖示例过滤器的Jar包），服务的本地目录
 */
public class Fixture {
    /**
     * The dots become the test/sample folder path of the sample jars.
     */
    static final String GROUP = "test.sample";

    /**
     * Tests check these values: version 1.2.3 is stored as 1002003, and the dependency's 1.0.0 as
     * 1000000.
     */
    @UService(name = "sample.echo", tips = "示例服务", version = "1.2.3", release = true,
              depend = @USDepend(name = "sample.base", version = "1.0.0", release = true))
    public static class SampleService {
        @USEntry(tips = "回显", params = @USParam(name = "text", tips = "文本"), result = "文本")
        public String echo(ServiceContext ctx, String text) {
            return text;
        }
    }

    /**
     * Packed alone into sample-filter, which is the dependency jar of sample-service.
     */
    @USFilter(tips = "示例过滤器", version = "0.1.0")
    public static class SampleFilter {
    }

    static MongoServer mongo;
    static File root;
    static File maven;
    static ServiceContext ctx;

    /** 服务的配置：Maven仓库及MongoDB地址 */
    static String config() {
        // The port is read from the bound server, so config() works only after start.
        return "{\"maven_url\":\"" + maven.toURI() + "\",\"mongo_servers\":[{\"host\":\"127.0.0.1\",\"port\":"
                + mongo.getLocalAddress().getPort() + "}]}";
    }

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("ubsi-repo").toFile();
        mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port.
        mongo.bind("127.0.0.1", 0);
        maven = new File(root, "maven");
        jar("sample-filter", SampleFilter.class, "");
        // Its POM lists sample-filter 1.0.0, so resolving the service also pulls in the filter
        // jar.
        jar("sample-service", SampleService.class, "<dependencies><dependency><groupId>" + GROUP
                + "</groupId><artifactId>sample-filter</artifactId><version>1.0.0</version></dependency></dependencies>");
        // Lists 0.9.0 and 1.0.0 although only 1.0.0 has files; getJarVersions is expected to
        // report both.
        write(new File(maven, "test/sample/sample-service/maven-metadata.xml"), "<metadata><groupId>" + GROUP
                + "</groupId><artifactId>sample-service</artifactId><versioning><versions><version>0.9.0</version>"
                + "<version>1.0.0</version></versions></versioning></metadata>");
        // The content is just the text jar; ServiceTest expects 2.3.2 back from Service.info.
        write(new File(maven, "pridalia/ubsi/pridalia.ubsi.repo/2.3.2/pridalia.ubsi.repo-2.3.2.jar"), "jar");
        ctx = new ServiceContext(new File(root, "service").getPath());
        Service.setConfig(ctx, config()); // 保存配置文件，再按重启的方式初始化
        Service.init(ctx);
    }

    @AfterClass
    public static void stop() throws Exception {
        Service.close(ctx);
        mongo.shutdownNow();
        pridalia.ubsi.common.Util.rmdir(root);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /** 在Maven仓库中生成1.0.0版本的Jar包（含指定的类）及其POM */
    static void jar(String artifact, Class cls, String depends) throws Exception {
        // Maven layout group/artifact/version, e.g. maven/test/sample/sample-filter/1.0.0.
        File dir = new File(maven, "test/sample/" + artifact + "/1.0.0");
        write(new File(dir, artifact + "-1.0.0.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>" + GROUP
                + "</groupId><artifactId>" + artifact + "</artifactId><version>1.0.0</version>" + depends + "</project>");
        // For example, pridalia.service.ubsi.repo.Fixture$SampleFilter becomes
        // pridalia/service/ubsi/repo/Fixture$SampleFilter.class.
        String name = cls.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, artifact + "-1.0.0.jar")));
             InputStream in = cls.getClassLoader().getResourceAsStream(name)) {
            // The jar gets just this one class entry and no manifest.
            out.putNextEntry(new JarEntry(name));
            in.transferTo(out);
        }
    }
}
