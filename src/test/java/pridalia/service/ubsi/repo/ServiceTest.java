/*
 * Calls Service the way the container does: through the static init, setConfig, getConfig, info
 * and close, and through the instance methods with the shared ServiceContext as first argument.
 * Each test starts from emptied collections in Fixture's in-memory MongoDB and uses the sample
 * jars from its Maven folder. Some tests write a collection directly to set up a state before
 * checking the API. The test that changes the saved config restores it in finally.
 */
package pridalia.service.ubsi.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.junit.Before;
import org.junit.Test;

import pridalia.ubsi.common.MongoUtil;

/**
 * 按容器的调用方式（先init，再以ServiceContext为第一个参数调用接口）测试服务的各项功能
 */
public class ServiceTest extends Fixture {
    /**
     * Shared by all tests; the state it works on, such as the Mongo database and Maven settings,
     * sits in Service's static fields.
     */
    static Service service = new Service();
    static final String SERVICE_CLASS = Fixture.SampleService.class.getName();
    static final String FILTER_CLASS = Fixture.SampleFilter.class.getName();

    @Before
    public void clean() {
        // Empties every collection but keeps the collections and their indexes, so init need not
        // run again.
        for (String col : Service.MongoDBRepo.listCollectionNames()) {
            Service.MongoDBRepo.getCollection(col).deleteMany(new Document());
        }
    }

    /**
     * fail throws an AssertionError, which is not an Exception and so passes through the catch;
     * only an Exception whose toString, class name included, contains the message counts.
     */
    static void expectError(String message, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertTrue(e.toString(), e.toString().contains(message));
        }
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable does not allow.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void initReadsConfigAndCreatesIndexesCloseReleases() throws Exception {
        // The Maven URL is cleared so the check below proves that init reads it back from the
        // saved config.
        Service.close(ctx);
        assertNull(Service.MongoDBClient);
        MavenUtil.RepoUrl = null;
        Service.init(ctx);
        assertEquals(Fixture.maven.toURI().toString(), MavenUtil.RepoUrl);
        assertEquals(new File(ctx.getLocalPath(), "repository").getPath(), MavenUtil.RepoDir);
        List<String> indexes = new ArrayList<>();
        for (Document index : Service.MongoDBRepo.getCollection("service").listIndexes()) indexes.add(index.getString("name"));
        // MongoDB names indexes field_direction joined by underscores: jid_1 is ascending on jid,
        // and name_1_jclass_1 is compound on name then jclass.
        assertTrue(indexes.toString(), indexes.contains("jid_1") && indexes.contains("name_1_jclass_1"));
    }

    @Test
    public void infoGivesArtifactAndMavenBuild() throws Exception {
        Config.Info info = Service.info(ctx);
        assertEquals("pridalia.ubsi:pridalia.ubsi.repo:2.3.2", info.groupId + ":" + info.artifactId + ":" + info.version);
        assertEquals("2.3.2", info.build_maven);
    }

    @Test
    public void setConfigSavesAndGetConfigMasksPasswords() throws Exception {
        // 70000 is above the TCP limit of 65535, so the save must be refused with a message naming
        // port.
        expectError("port", () -> Service.setConfig(ctx, "{\"mongo_servers\":[{\"host\":\"127.0.0.1\",\"port\":70000}]}"));
        String json = Fixture.config().replace("}]}", "}],\"mongo_auth\":[{\"username\":\"u\",\"password\":\"p\"}],\"resource_path\":\"res\"}");
        try {
            Service.setConfig(ctx, json);
            // The saved Mongo data file keeps the password as given, while getConfig masks it as
            // six asterisks.
            assertEquals("p", ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class).auth.get(0).password);
            Config cfg = Service.getConfig(ctx);
            assertEquals("******", cfg.mongo_auth_restart.get(0).password);
            assertEquals(Fixture.mongo.getLocalAddress().getPort(), cfg.mongo_servers.get(0).port);
            assertEquals("res", cfg.resource_path);
            assertEquals(Fixture.maven.toURI().toString(), cfg.maven_url);
        } finally {
            Service.setConfig(ctx, Fixture.config());
        }
    }

    @Test
    public void jarsAreAddedListedCheckedAndDeleted() throws Exception {
        // Versions come from maven-metadata.xml, so 0.9.0 appears though it has no jar.
        assertEquals(List.of("0.9.0", "1.0.0"), service.getJarVersions(ctx, Fixture.GROUP, "sample-service"));
        int jid = service.addJar(ctx, Fixture.GROUP, "sample-service", "1.0.0");
        // The same group, artifact and version twice is expected to hit MongoDB's unique-key
        // error.
        expectError("duplicate key", () -> service.addJar(ctx, Fixture.GROUP, "sample-service", "1.0.0"));
        assertEquals("1.0.0", service.getJar(ctx, jid).build);
        service.setJar(ctx, jid, Set.of("t1"));
        // [0] is the total count; the text filters are expected to match test.sample and
        // sample-service by substring, and only the tagged jar matches t1.
        assertEquals(1L, service.listJar(ctx, "sample", "service", Set.of("t1"), null, 0, 0)[0]);
        assertEquals(0L, service.listJar(ctx, null, null, Set.of("t2"), null, 0, 0)[0]);
        service.addService(ctx, jid, null, SERVICE_CLASS);
        // Editing the collection directly makes the stored build differ from Maven's 1.0.0;
        // checkJar is then expected to report this jar id with an empty string.
        Service.MongoDBRepo.getCollection("jar").updateOne(new Document("_id", jid),
                new Document("$set", new Document("build", "0.9"))); // 登记的是较早的构建
        assertEquals(Map.of(jid, ""), service.checkJar(ctx, null));
        // After checkJar, the service's jver reads artifact-version, then #, then build 1.0.0,
        // even though the jar record was set to 0.9.
        assertEquals("sample-service-1.0.0#1.0.0",
                ((List<Database.Service>) service.listService(ctx, jid, null, null, -1, 0, 0)[1]).get(0).jver);
        assertEquals(1L, service.listJar(ctx, null, null, null, "echo", 0, 0)[0]);
        // Without the flag, a jar that still holds a service is refused; with it, the jar, its
        // services and their entries all go.
        expectError("Jar has Service or Filter", () -> service.delJar(ctx, jid, false));
        service.delJar(ctx, jid, true);
        assertNull(service.getJar(ctx, jid));
        assertEquals(0L, service.listService(ctx, 0, null, null, -1, 0, 0)[0]);
        assertEquals(0L, Service.MongoDBRepo.getCollection("entry").countDocuments());
    }

    @Test
    public void servicesAndFiltersAreReadFromJarAndDependencies() throws Exception {
        int jid = service.addJar(ctx, Fixture.GROUP, "sample-service", "1.0.0");
        expectError("invalid class name", () -> service.addService(ctx, jid, null, " "));
        int sid = service.addService(ctx, jid, null, SERVICE_CLASS);
        service.addService(ctx, jid, null, FILTER_CLASS); // 过滤器在依赖的Jar包中
        Database.Jar jar = service.getJar(ctx, jid);
        // The filter is found through the POM dependency; services are recorded by annotation
        // name, filters by class name.
        assertEquals(Set.of("sample.echo"), jar.services);
        assertEquals(Set.of(FILTER_CLASS), jar.filters);

        List<Database.Service> srvs = (List) service.listService(ctx, jid, "echo", null, 0, 0, 0)[1];
        Database.Service srv = srvs.get(0);
        assertEquals(sid, srv._id);
        // 1.2.3 gives 1*1000000 + 2*1000 + 3; the dependency's 1.0.0 gives 1000000.
        assertEquals(1002003, srv.version);
        assertEquals(1000000, srv.depends.get(0).ver);
        assertEquals(1L, service.listService(ctx, jid, "Filter", null, -1, 0, 0)[0]);
        List<Database.Entry> entries = service.listEntry(ctx, sid, null);
        assertEquals("echo", entries.get(0).name);
        // The ServiceContext parameter is not listed, so params[0] is text.
        assertEquals("java.lang.String", entries.get(0).params.get(0).type);

        assertEquals(1, service.listDepends(ctx, "sample.base", 0, -1).size());
        assertEquals(0, service.listDepends(ctx, "sample.base", 0, 0).size()); // 依赖release版本
        service.setService(ctx, sid, Set.of("web"));
        assertEquals(Set.of("web"), service.listTags(ctx));

        service.delService(ctx, sid);
        // Deleting the service also drops its name from the jar and removes its entries.
        assertEquals(Set.of(), service.getJar(ctx, jid).services);
        assertTrue(service.listEntry(ctx, sid, null).isEmpty());
    }

    @Test
    public void defaultConfigsAreStoredListedAndDeleted() throws Exception {
        // The listing names this record a.B-1.2.3, since 1002003 splits into 1, 2 and 3.
        service.setServiceConfig(ctx, "a.B", 1002003, "{\"x\":1}");
        service.setSpecConfig(ctx, 1, "{\"c\":1}");
        assertEquals("{\"x\":1}", service.getServiceConfig(ctx, "a.B", 1002003));
        assertEquals("{\"c\":1}", service.getSpecConfig(ctx, 1));
        // [1] holds the records and [0] the count; false is expected to count one record as well.
        List<Database.Config> list = (List) service.listConfig(ctx, true, 0, 0)[1];
        assertEquals(1, list.size());
        assertEquals("a.B-1.2.3", list.get(0).tips);
        assertEquals(1L, service.listConfig(ctx, false, 0, 0)[0]);
        // A null value deletes the stored config rather than storing null.
        service.setServiceConfig(ctx, "a.B", 1002003, null);
        assertNull(service.getServiceConfig(ctx, "a.B", 1002003));
    }

    @Test
    public void mockDataIsStoredListedAndDeleted() throws Exception {
        // Keyed by service and entry; listMockData filters by service, and null counts all of
        // them.
        service.setMockData(ctx, "s1", "e1", "<a/>");
        service.setMockData(ctx, "s2", "e1", "<b/>");
        assertEquals("<a/>", service.getMockData(ctx, "s1", "e1"));
        assertEquals(1L, service.listMockData(ctx, "s2", 0, 0)[0]);
        service.setMockData(ctx, "s1", "e1", null);
        // After the delete, only s2's record is left.
        assertNull(service.getMockData(ctx, "s1", "e1"));
        assertEquals(1L, service.listMockData(ctx, null, 0, 0)[0]);
    }
}
