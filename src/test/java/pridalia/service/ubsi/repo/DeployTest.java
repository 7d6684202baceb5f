/*
 * Starts a fresh container in its own temp folder under the fixture root before each test and
 * stops it after each test. Each test then deploys the sample service into it, once through
 * Service.deploy and once through Deploy.main with console output captured. A deploy passes when
 * the last log or console line reports a successful start and the jar and resource files in the
 * container folder match their sources byte for byte. The command-line test depends on step order:
 * a Maven deploy, then a -check run whose printed dependency list feeds a -local deploy into a
 * restarted container, then a run with a missing file.
 */
package pridalia.service.ubsi.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pridalia.ubsi.container.Container;

/**
 * 部署到容器的替身：deploy接口，以及Deploy命令行（部署、-check、-local、部署文件不存在）
 */
public class DeployTest extends Fixture {
    /**
     * This is the binary name of a nested class, so it contains a $ (…Fixture$SampleService); it
     * serves both as the class to register and as the folder name for its resources.
     */
    static final String SERVICE_CLASS = Fixture.SampleService.class.getName();
    File folder;
    Container container;
    int port;

    @Before
    public void startContainer() throws Exception {
        folder = Files.createTempDirectory(Fixture.root.toPath(), "container").toFile();
        container = new Container(folder);
        port = container.start(0);
    }

    @After
    public void stopContainer() throws Exception {
        container.stop();
    }

    /** 容器中收到的文件与原文件逐字节相同 */
    void assertArrived(String path, File origin) throws Exception {
        // Whole contents are compared, so a truncated upload fails; the path is relative to the
        // container folder.
        assertArrayEquals(Files.readAllBytes(origin.toPath()), Files.readAllBytes(new File(folder, path).toPath()));
    }

    void assertJarsArrived() throws Exception {
        // The service jar and the filter jar its POM depends on must both land in lib, each named
        // artifact-1.0.0.jar.
        for (String artifact : new String[] {"sample-service", "sample-filter"}) {
            assertArrived("lib/" + artifact + "-1.0.0.jar", new File(Fixture.maven, "test/sample/" + artifact + "/1.0.0/" + artifact + "-1.0.0.jar"));
        }
    }

    static String runDeploy(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 keep the Chinese output intact in the buffer; the old stream is put
        // back in finally, so a throwing main does not leave later output captured.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Deploy.main(args);
        } finally {
            System.setOut(out);
        }
        // Trimmed so endsWith checks ignore the trailing newline of the last line printed.
        return buf.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    public void deployEntryInstallsServiceWithItsJarsAndResources() throws Exception {
        File resource = new File(Fixture.root, "res/" + SERVICE_CLASS + "/sub/a.txt");
        Fixture.write(resource, "资源文件");
        // Splices resource_path in by replacing the closing }]} of the mongo_servers list:
        // …"port":N}]} becomes …"port":N}],"resource_path":"<root>/res"}.
        Service.setConfig(ctx, Fixture.config().replace("}]}", "}],\"resource_path\":\"" + new File(Fixture.root, "res") + "\"}"));
        ServiceDeploy.resourcePath = null;
        Service.close(ctx);
        Service.init(ctx); // 重启后资源路径从配置文件读取
        Service service = new Service();
        int jid = service.addJar(ctx, Fixture.GROUP, "sample-service", "1.0.0");
        int sid = service.addService(ctx, jid, null, SERVICE_CLASS);
        // 1002003 is 1.2.3 as 1*1000000 + 2*1000 + 3, matching the @UService version, so the
        // deploy log is expected to report setting this default config.
        service.setServiceConfig(ctx, SERVICE_CLASS, 1002003, "{\"a\":1}");

        Object[] res = service.deploy(ctx, "127.0.0.1", port, sid);
        // res[0] is the result code and res[1] the log lines; the log is the assertion message, so
        // a failure shows every step.
        List<String> log = (List<String>) res[1];
        assertEquals(log.toString(), 0, res[0]);
        assertTrue(log.get(log.size() - 1).endsWith("部署结束，启动成功"));
        assertTrue(log.toString().contains("设置缺省的配置参数"));
        assertJarsArrived();
        // The source folder is named by class, yet the file is expected under the service name
        // sample.echo.
        assertArrived("resource/sample.echo/sub/a.txt", resource);

        res = service.deploy(ctx, "127.0.0.1", port, sid); // 已安装时先卸载，Jar包不再上传
        assertEquals(0, res[0]);
        assertTrue(res[1].toString(), res[1].toString().contains("卸载") && !res[1].toString().contains("上传sample"));
        // An id that addService never returned is expected to give code 1.
        assertEquals(1, service.deploy(ctx, "127.0.0.1", port, 0)[0]);

        assertTrue(new File(MavenUtil.RepoDir).isDirectory());
        service.clearRepoCache(ctx);
        assertFalse(new File(MavenUtil.RepoDir).exists());
        // Puts back the config without resource_path for the other tests sharing ctx.
        Service.setConfig(ctx, Fixture.config());
    }

    @Test
    public void deployCommandLineThroughMavenCheckAndLocal() throws Exception {
        MavenUtil.RepoDir = new File(Fixture.root, "local").getPath();
        Deploy.PROP_FILE = new File(Fixture.root, "deploy.properties").getPath();
        // The file holds pa$1"s\\s; the expected value keeps $1 and the quote literally and reads
        // the doubled backslash as one, so the ${sample.name} substitution must survive regex
        // replacement characters and JSON escaping.
        Fixture.write(new File(Deploy.PROP_FILE), "sample.name=pa$1\"s\\\\s");
        File file = new File(Fixture.root, "deploy.json");
        String json = "{\"maven_url\":\"" + Fixture.maven.toURI() + "\",\"resource_path\":\"\",\"service_name\":\"sample.cli\","
                + "\"service_class\":\"" + SERVICE_CLASS + "\",\"jar_group\":\"" + Fixture.GROUP + "\",\"jar_artifact\":"
                + "\"sample-service\",\"jar_version\":\"1.0.0\",\"config\":{\"name\":\"${sample.name}\"}";
        Fixture.write(file, json + "}");
        assertEquals(Map.of("name", "pa$1\"s\\s"), Deploy.readDeployFile(file.getPath()).config);
        assertTrue(runDeploy().contains("部署文件的格式说明"));

        assertTrue(runDeploy(file.getPath(), "127.0.0.1", "" + port).endsWith("部署结束，启动成功"));
        assertJarsArrived();

        String check = runDeploy(file.getPath(), "-check");
        // 16 is the length of "dependencies": with its quotes, colon and space, so the substring
        // starts at the printed JSON array.
        String dependencies = check.substring(check.indexOf("\"dependencies\": ") + 16);
        assertTrue(dependencies, dependencies.contains("sample-filter-1.0.0.jar") && dependencies.contains("sample-service-1.0.0.jar"));

        // A restarted container gets a new empty folder, so the jar check after the -local deploy
        // cannot pass on files left by the first deploy.
        stopContainer();
        startContainer();
        // Adds a second maven_url that points at no repository, plus the list printed by -check,
        // so the -local deploy is expected to succeed without the Maven repository.
        Fixture.write(file, json + ",\"maven_url\":\"file:///nowhere\",\"dependencies\":" + dependencies + "}");
        assertTrue(runDeploy(file.getPath(), "127.0.0.1", "" + port, "-local").endsWith("部署结束，启动成功"));
        assertJarsArrived();

        // runDeploy does not catch, so a missing file must be reported on the console rather than
        // thrown.
        assertTrue(runDeploy(new File(Fixture.root, "none.json").getPath()).contains("部署失败"));
    }
}
