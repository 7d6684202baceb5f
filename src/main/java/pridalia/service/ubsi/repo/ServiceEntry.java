/*
 * Keeps a MongoDB registry of Maven jars, the microservice and filter classes found in them, each
 * service's entry methods, default config texts and mock data, with one callable method per
 * operation. addJar records a jar, addService has updateService load a class from the jar and its
 * dependencies and write the service and entry documents, checkJar re-resolves jars and
 * re-registers their classes, and delService and delJar remove them. Document ids come from
 * Util.hash over key fields, so the same inputs always address the same document. A jar's services
 * and filters sets mirror its service documents, and only addService and delService edit those
 * sets.
 */
package pridalia.service.ubsi.repo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.eclipse.aether.artifact.Artifact;

import pridalia.ubsi.annotation.USDepend;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USFilter;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry {

    @USEntry(tips = "获得Maven库中Jar包的可用版本列表", timeout = 5,
             params = {@USParam(name = "group", tips = "Jar包的GroupId"),
                       @USParam(name = "artifact", tips = "Jar包的ArtifactId")},
             result = "版本列表")
    public List<String> getJarVersions(ServiceContext ctx, String group, String artifact) throws Exception {
        // Passes the call straight through, so the version list and any failure come from
        // MavenUtil.
        return MavenUtil.getVersions(group, artifact);
    }

    @USEntry(tips = "新增Jar包", timeout = 5, readonly = false,
             params = {@USParam(name = "group", tips = "Jar包的GroupId"),
                       @USParam(name = "artifact", tips = "Jar包的ArtifactId"),
                       @USParam(name = "version", tips = "Jar包的Version")},
             result = "Jar包ID")
    public int addJar(ServiceContext ctx, String group, String artifact, String version) throws Exception {
        // Resolution happens before anything is written, so a jar that cannot be resolved throws
        // here and leaves no document behind.
        Artifact art = MavenUtil.getArtifact(group, artifact, version, true);
        Database.Jar jar = new Database.Jar();
        // The id depends only on the three coordinates, so adding the same group, artifact and
        // version twice gives the same _id, and insertOne then fails on MongoDB's unique _id index
        // instead of making a duplicate.
        jar._id = Util.hash(group, artifact, version);
        jar.group = group;
        jar.artifact = artifact;
        jar.version = version;
        // build holds the version reported by the resolved artifact, which may differ from the
        // requested version string; checkJar refreshes it later.
        jar.build = art.getVersion();
        // A new jar starts with no tags and no services or filters sets; addService creates those
        // sets on first use.
        jar.tags = null;
        jar.time = System.currentTimeMillis();
        MongoCollection<Database.Jar> col = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        col.insertOne(jar);
        return jar._id;
    }

    @USEntry(tips = "设置Jar包的标签", readonly = false,
             params = {@USParam(name = "id", tips = "Jar包的ID"),
                       @USParam(name = "tags", tips = "标签")})
    public void setJar(ServiceContext ctx, int id, Set tags) throws Exception {
        MongoCollection<Database.Jar> col = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        Document q = new Document("_id", id);
        // updateOne does not upsert, so an unknown id changes nothing and raises no error; a null
        // tags value is stored as null.
        col.updateOne(q, new Document("$set", new Document("tags", tags)));
    }

    @USEntry(tips = "删除Jar包", readonly = false,
             params = {@USParam(name = "id", tips = "Jar包的ID"),
                       @USParam(name = "force", tips = "是否强制删除关联的微服务/过滤器")})
    public void delJar(ServiceContext ctx, int id, boolean force) throws Exception {
        MongoCollection<Database.Jar> col = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        Document q = new Document("_id", id);
        Database.Jar jar = col.find(q).first();
        if (jar == null) throw new Exception("Jar not found");
        // A jar counts as in use if either name set is non-empty; null and empty sets are treated
        // the same.
        boolean has = (jar.services != null && !jar.services.isEmpty()) ||
                (jar.filters != null && !jar.filters.isEmpty());
        if (!force && has) throw new Exception("Jar has Service or Filter");
        if (force && has) {
            // jid set with every other filter off (null name and tags, singleton -1) matches all
            // services and filters of this jar; skip 0 and limit 0 ask for the whole list, element
            // 1 being the list and element 0 the count.
            List<Database.Service> list = (List) listService(ctx, id,
                    null, null, -1, 0, 0)[1];
            if (!list.isEmpty()) {
                List<Integer> ids = new ArrayList<>();
                for (Database.Service srv : list) ids.add(srv._id);
                MongoCollection col_entry = Service.MongoDBRepo.getCollection(Database.COL_ENTRY);
                // Entry documents are deleted by sid before their service documents, because the
                // ids collected from the service list are the only link between the two.
                col_entry.deleteMany(new Document("sid", new Document("$in", ids)));
                MongoCollection col_service = Service.MongoDBRepo.getCollection(Database.COL_SERVICE);
                col_service.deleteMany(new Document("_id", new Document("$in", ids)));
            }
        }
        // The jar document goes last, after all its services are gone; with force false and no
        // services, this is the only delete.
        col.deleteOne(q);
    }

    @USEntry(tips = "查询Jar包，按照artifact/version降序排序",
             params = {@USParam(name = "group", tips = "Jar包的GroupID，模糊查询，null表示不限"),
                       @USParam(name = "artifact", tips = "Jar包的ArtifactID，模糊查询，null表示不限"),
                       @USParam(name = "tags", tips = "包含的标签列表，null表示不限"),
                       @USParam(name = "name", tips = "包含的微服务名字或过滤器类名字，模糊查询，null表示不限"),
                       @USParam(name = "skip", tips = "跳过的数量"),
                       @USParam(name = "limit", tips = "返回的数量，0表示不限")},
             result = "格式：[ 总数量(long), Jar包的列表(List<Map>) ]")
    public Object[] listJar(ServiceContext ctx, String group, String artifact, Set tags, String name,
                     int skip, int limit) throws Exception {
        // Each non-null argument adds one condition and they are ANDed; with all null the query is
        // empty and every jar matches.
        Document q = new Document();
        if (group != null) q.append("group", Util.fuzzyMatch(group, false, false, false));
        if (artifact != null) q.append("artifact", Util.fuzzyMatch(artifact, false, false, false));
        if (tags != null) q.append("tags", new Document("$in", tags));
        // name matches a jar when it matches any element of either its services or its filters
        // array, so a jar is found by the service or filter class it holds.
        if (name != null) q.append("$or", Arrays.asList(new Document("services",
                Util.fuzzyMatch(name, false, false, false)), new Document("filters",
                Util.fuzzyMatch(name, false, false, false))));
        MongoCollection<Database.Jar> col = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        // The count uses the same query without skip or limit, so element 0 is the total number of
        // matches and element 1 is only the requested page, sorted by artifact then version, both
        // descending.
        return new Object[] {col.countDocuments(q),
                MongoUtil.query(col, q, new Document("artifact", -1)
                        .append("version", -1), skip, limit, null)};
    }

    @USEntry(tips = "根据ID获得JAR包的登记信息",
             params = {@USParam(name = "jid", tips = "Jar包的ID")},
             result = "JAR包信息")
    public Database.Jar getJar(ServiceContext ctx, int jid) throws Exception {
        MongoCollection<Database.Jar> col = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        // Returns null, not an error, when no jar has this id.
        return col.find(new Document("_id", jid)).first();
    }

    @USEntry(tips = "检查Jar包的更新", readonly = false,
             timeout = 60,
             params = {@USParam(name = "ids", tips = "Jar包的ID的列表，null表示全部")},
             result = "{ 更新的Jar包ID -> 更新结果，\"\":成功，\"xxx\":错误信息 }")
    public Map checkJar(ServiceContext ctx, List ids) throws Exception {
        Map<Integer, String> res = new HashMap<>();
        MongoCollection<Database.Jar> col_jar = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        // A null ids list checks every jar; otherwise only the listed ids, and ids that match no
        // jar are left out of the result.
        FindIterable<Database.Jar> iter = ids == null ?
                col_jar.find() : col_jar.find(new Document("_id", new Document("$in", ids)));
        List<Database.Jar> list = iter.into(new ArrayList<>());
        for (Database.Jar jar : list) {
            try {
                // Each jar runs in its own try block, so one jar that fails to resolve records its
                // error and the loop goes on with the next.
                Artifact artifact = MavenUtil.getArtifact(jar.group, jar.artifact, jar.version, true);
                List<Artifact> depends = MavenUtil.getDependency(jar.group, jar.artifact, jar.version, false);
                // The assignment inside the update also changes jar.build in memory, so
                // updateService below builds srv.jver from the new build value and not the stale
                // one.
                col_jar.updateOne(new Document("_id", jar._id), new Document("$set",
                        new Document("build", jar.build = artifact.getVersion()).append("time", System.currentTimeMillis())));
                // Success is written before the services are re-registered; if updateService then
                // throws, the catch overwrites this entry with the error text.
                res.put(jar._id, "");
                if ((jar.filters != null && !jar.filters.isEmpty()) ||
                        (jar.services != null && !jar.services.isEmpty())) {
                    // Each existing service or filter is re-registered with the name, class and
                    // tags it already had, so its hashed id stays the same and the upsert in
                    // updateService replaces it in place.
                    List<Database.Service> srvs =
                            (List) listService(ctx, jar._id, null, null, -1, 0, 0)[1];
                    for (Database.Service srv : srvs)
                        updateService(jar, depends, srv.name, srv.jclass, srv.tags);
                }
            } catch (Exception e) {
                res.put(jar._id, e.toString());
            }
        }
        return res;
    }

    @USEntry(tips = "查询微服务/过滤器，按照name/jclass/version降序排列",
             params = {@USParam(name = "jid", tips = "Jar包的ID，0表示不限"),
                       @USParam(name = "name", tips = "微服务名字或Java类名字，模糊查询，null表示不限"),
                       @USParam(name = "tags", tips = "包含的标签列表，null表示不限"),
                       @USParam(name = "singleton", tips = "是否单例，-1:不限，1:是，0:否"),
                       @USParam(name = "skip", tips = "跳过的数量"),
                       @USParam(name = "limit", tips = "返回的数量，0表示不限")},
             result = "格式：[ 总数量(long), 微服务/过滤器的列表(List<Map>) ]")
    public Object[] listService(ServiceContext ctx, int jid, String name, Set tags, int singleton,
                         int skip, int limit) throws Exception {
        Document q = new Document();
        // jid 0 means no jar filter, which is why delJar and checkJar must pass a real id to limit
        // the list to one jar.
        if (jid != 0) q.append("jid", jid);
        if (name != null) q.append("$or", Arrays.asList(new Document("name",
                Util.fuzzyMatch(name, false, false, false)), new Document("jclass",
                Util.fuzzyMatch(name, false, false, false))));
        if (tags != null) q.append("tags", new Document("$in", tags));
        // Filters are stored with singleton -1, services with 0 or 1, so any singleton of 0 or
        // more leaves filters out; for example 1 becomes {$gt:0} and matches only singleton
        // services, and 0 matches only non-singleton ones.
        if (singleton >= 0) q.append("singleton", singleton == 0 ? 0 : new Document("$gt", 0));
        MongoCollection<Database.Service> col = Service.MongoDBRepo.getCollection(
                Database.COL_SERVICE, Database.Service.class);
        return new Object[] {col.countDocuments(q),
                MongoUtil.query(col, q, new Document("name", -1).append("jclass", -1)
                        .append("version", -1), skip, limit, null)};
    }

    @USEntry(tips = "查询微服务的依赖关系，按照name/jclass/version降序排列",
             params = {@USParam(name = "name", tips = "微服务的名字"),
                       @USParam(name = "version", tips = "微服务的版本，0:不限"),
                       @USParam(name = "release", tips = "微服务的发布状态，-1:不限，0:非release，1:release")},
             result = "依赖指定微服务的服务列表")
    public List<Map> listDepends(ServiceContext ctx, String name, int version, int release) throws Exception {
        // The query only finds services with some depends element for this name; the loop below
        // applies the version and release rules per depend, which a plain query on the array
        // elements would not tie together.
        Document q = new Document("depends.srv", name);
        MongoCollection<Database.Service> col = Service.MongoDBRepo.getCollection(
                Database.COL_SERVICE, Database.Service.class);
        // At most 1000 candidate services are read, in name, jclass, version descending order.
        List<Database.Service> list = MongoUtil.query(col, q, new Document("name", -1)
                .append("jclass", -1).append("version", -1), 0, 1000, null);
        List res = new ArrayList<>();
        for (Database.Service srv : list) {
            // Only the first depend naming this service decides; both branches break, so a service
            // is added at most once.
            for (Database.Depend dep : srv.depends) {
                if (dep.srv == null) continue;
                if (!dep.srv.equals(name)) continue;
                // For example with version 3, a depend on version 5 excludes the service; with
                // release 0, a depend that requires a release build excludes it, while release -1
                // or 1 puts no limit on rel.
                if ((version > 0 && dep.ver > version) || (dep.rel && release == 0)) break;
                res.add(srv);
                break;
            }
        }
        return res;
    }

    Object[] updateService(Database.Jar jar,
                           List<Artifact> depends, String name, String jclass, Set tags) throws Exception {
        // Every dependency artifact must already have a local file; a missing one stops
        // registration before any class is loaded.
        List<URL> urls = new ArrayList<>();
        for (Artifact artifact : depends) {
            File file = artifact.getFile();
            if (!file.exists()) throw new Exception("Jar file [" + file.getName() + "] not found");
            urls.add(file.toURI().toURL());
        }
        // 从Jar包及其依赖包中装载类，读取它的注解
        URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
        try {
            // Throws ClassNotFoundException when no jar on the path holds this class, before
            // anything is written.
            Class<?> cls = classLoader.loadClass(jclass);
            boolean isService = true;
            // UService takes precedence, so a class with both annotations is registered as a
            // service; a class with neither is rejected.
            if (!cls.isAnnotationPresent(UService.class)) {
                if (cls.isAnnotationPresent(USFilter.class)) isService = false;
                else throw new Exception("invalid annotation of class");
            }
            USFilter usf = isService ? null : cls.getAnnotation(USFilter.class);
            UService us = isService ? cls.getAnnotation(UService.class) : null;
            // For a service the caller's name wins and the annotation name is the fallback; a
            // filter always gets a null name, which the rest of this method and its callers use to
            // tell filters from services.
            if (isService) {
                name = Util.checkEmpty(name);
                if (name == null) {
                    name = Util.checkEmpty(us.name());
                    if (name == null) throw new Exception("invalid name for service");
                }
            } else name = null;
            // The id hashes the jar id, class and name together, so one class registered under two
            // names in the same jar gives two separate service documents.
            int sid = Util.hash("" + jar._id, jclass, name);

            Database.Service srv = new Database.Service();
            srv._id = sid;
            srv.jid = jar._id;
            srv.jclass = jclass;
            // For example artifact demo, version 1.2 and build 1.2.3 give jver demo-1.2#1.2.3.
            srv.jver = jar.artifact + "-" + jar.version + "#" + jar.build;
            srv.name = name;
            srv.tags = tags;
            srv.tips = name == null ? usf.tips() : us.tips();
            srv.version = Util.getVersion(name == null ? usf.version() : us.version());
            srv.release = name == null ? usf.release() : us.release();
            srv.depends = new ArrayList<>();
            for (USDepend dep : name == null ? usf.depend() : us.depend()) {
                Database.Depend depend = new Database.Depend();
                depend.srv = dep.name();
                depend.ver = Util.getVersion(dep.version());
                depend.rel = dep.release();
                srv.depends.add(depend);
            }
            // -1 marks a filter; services store 1 or 0 from the annotation, which is what the
            // singleton filter in listService relies on.
            srv.singleton = name == null ? -1 : (us.singleton() ? 1 : 0);
            MongoCollection<Database.Service> col_srv = Service.MongoDBRepo.getCollection(
                    Database.COL_SERVICE, Database.Service.class);
            // Upserting by id makes registration repeatable: re-adding the same class under the
            // same name replaces the old document instead of failing.
            col_srv.replaceOne(new Document("_id", srv._id), srv, new ReplaceOptions().upsert(true));

            if (name != null) {
                MongoCollection<Database.Entry> col_entry = Service.MongoDBRepo.getCollection(
                        Database.COL_ENTRY, Database.Entry.class);
                // Old entries are cleared first, so an entry method removed from the class does
                // not survive a re-registration.
                col_entry.deleteMany(new Document("sid", srv._id));
                // getMethods returns only public methods, inherited ones included; static methods
                // are skipped, so only public instance methods with USEntry become entries.
                for (Method method : cls.getMethods()) {
                    if (Modifier.isStatic(method.getModifiers())) continue;
                    if (!method.isAnnotationPresent(USEntry.class)) continue;
                    USEntry use = method.getAnnotation(USEntry.class);
                    Database.Entry entry = new Database.Entry();
                    entry.load(method, use);
                    entry.sid = srv._id;
                    // The id hashes the service id with the name the entry holds after load, so
                    // two methods with the same name in one service give the same id and the
                    // second insertOne fails on the duplicate _id.
                    entry._id = Util.hash("" + entry.sid, entry.name);
                    col_entry.insertOne(entry);
                }
            }

            return new Object[] {sid, name};
        } finally {
            // The loader is closed after the annotations have been read; nothing read from the
            // loaded class is used after the return.
            classLoader.close();
        }
    }

    @USEntry(tips = "新增一个微服务/过滤器", readonly = false,
             params = {@USParam(name = "jid", tips = "Java包ID"),
                       @USParam(name = "name", tips = "微服务名字，null表示默认名字"),
                       @USParam(name = "jclass", tips = "Java类的名字，自动识别微服务/过滤器")},
             result = "微服务/过滤器ID")
    public int addService(ServiceContext ctx, int jid, String name, String jclass) throws Exception {
        // An empty name is normalized to null, which means "use the annotation's name" for a
        // service.
        name = Util.checkEmpty(name);
        jclass = Util.checkEmpty(jclass);
        if (jclass == null) throw new Exception("invalid class name");
        MongoCollection<Database.Jar> col = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        Document q = new Document("_id", jid);
        Database.Jar jar = col.find(q).first();
        if (jar == null) throw new Exception("Jar not found");
        // New services and filters take the jar's tags as their own starting tags.
        Object[] res = updateService(jar, MavenUtil.getDependency(jar.group, jar.artifact, jar.version, false),
                name, jclass, jar.tags);
        int sid = (int) res[0];
        name = (String) res[1];
        // The returned name is null for a filter, so the jar's filters set is updated by class
        // name, and for a service its services set by service name.
        Set<String> set = name == null ? jar.filters : jar.services;
        if (set == null) set = new HashSet<>();
        // Being a set, re-adding an already listed name or class leaves it unchanged.
        set.add(name == null ? jclass : name);
        col.updateOne(q, new Document("$set", new Document(
                name == null ? "filters" : "services", set)));
        return sid;
    }

    @USEntry(tips = "设置微服务/过滤器的标签", readonly = false,
             params = {@USParam(name = "id", tips = "微服务/过滤器的ID"),
                       @USParam(name = "tags", tips = "标签")})
    public void setService(ServiceContext ctx, int id, Set tags) throws Exception {
        MongoCollection<Database.Service> col = Service.MongoDBRepo.getCollection(
                Database.COL_SERVICE, Database.Service.class);
        Document q = new Document("_id", id);
        // As with setJar, an unknown id changes nothing and is not reported.
        col.updateOne(q, new Document("$set", new Document("tags", tags)));
    }

    @USEntry(tips = "删除微服务/过滤器", readonly = false,
             params = {@USParam(name = "id", tips = "微服务/过滤器的ID")})
    public void delService(ServiceContext ctx, int id) throws Exception {
        MongoCollection<Database.Service> col_service = Service.MongoDBRepo.getCollection(
                Database.COL_SERVICE, Database.Service.class);
        Document q = new Document("_id", id);
        Database.Service srv = col_service.find(q).first();
        if (srv == null) throw new Exception("service/filter not found");
        // Only services have entry documents; for filters this delete is skipped.
        if (srv.name != null) {
            MongoCollection col_entry = Service.MongoDBRepo.getCollection(Database.COL_ENTRY);
            col_entry.deleteMany(new Document("sid", id));
        }
        col_service.deleteOne(q);

        MongoCollection<Database.Jar> col_jar = Service.MongoDBRepo.getCollection(
                Database.COL_JAR, Database.Jar.class);
        Document qq = new Document("_id", srv.jid);
        Database.Jar jar = col_jar.find(qq).first();
        // If the owning jar is already gone the service is still deleted and the method returns
        // without error.
        if (jar == null) return;
        Set<String> set = srv.name == null ? jar.filters : jar.services;
        if (set != null) {
            // The removed key is the same one addService added: the class name for a filter, the
            // service name for a service.
            set.remove(srv.name == null ? srv.jclass : srv.name);
            col_jar.updateOne(qq, new Document("$set", new Document(
                    srv.name == null ? "filters" : "services", set)));
        }
    }

    @USEntry(tips = "获得所有标签的列表",
             result = "所有的非重复标签")
    public Set listTags(ServiceContext ctx) throws Exception {
        Set res = new HashSet();
        // tags.0 exists only when tags is a non-empty array, so documents with null or empty tags
        // are skipped.
        Document q = new Document("tags.0", new Document("$exists", true));
        MongoCollection col_jar = Service.MongoDBRepo.getCollection(Database.COL_JAR);
        // The same query is used on both collections and the results are merged into one set, so a
        // tag used by a jar and by a service appears once.
        for (Object tag : col_jar.distinct("tags", q, String.class)) {
            res.add(tag);
        }
        MongoCollection col_srv = Service.MongoDBRepo.getCollection(Database.COL_SERVICE);
        for (Object tag : col_srv.distinct("tags", q, String.class)) {
            res.add(tag);
        }
        return res;
    }

    @USEntry(tips = "查询接口定义，按照name升序排列",
             params = {@USParam(name = "sid", tips = "微服务的ID"),
                       @USParam(name = "name", tips = "接口的名字，null表示不限")},
             result = "微服务接口的列表(List<Map>)")
    public List listEntry(ServiceContext ctx, int sid, String name) throws Exception {
        Document q = new Document("sid", sid);
        if (name != null) q.append("name", name);
        MongoCollection<Database.Entry> col = Service.MongoDBRepo.getCollection(
                Database.COL_ENTRY, Database.Entry.class);
        // Unlike the other list methods, no count is returned and limit 0 is passed, so all
        // matching entries are returned in ascending name order.
        return MongoUtil.query(col, q, new Document("name", 1), 0, 0, null);
    }

    @USEntry(tips = "获得微服务/过滤器的缺省配置数据",
             params = {@USParam(name = "jclass", tips = "Java的类名字"),
                       @USParam(name = "version", tips = "接口的版本号")},
             result = "配置数据，JSON格式字符串")
    public String getServiceConfig(ServiceContext ctx, String jclass, int version) throws Exception {
        // The config id is hashed from the class name and the version as text, so each class and
        // version pair has one config document; setServiceConfig hashes the same way.
        int hash = Util.hash(jclass, "" + version);
        return getSpecConfig(ctx, hash);
    }

    @USEntry(tips = "获得指定的缺省配置数据",
             params = {@USParam(name = "id", tips = "配置参数ID，1:container，2:container's acl，3:container's router，4:container's log，-1:rest，-2:rest's acl，-3:rest's router，-4:rest's log")},
             result = "配置数据，JSON格式字符串")
    public String getSpecConfig(ServiceContext ctx, int id) throws Exception {
        MongoCollection<Database.Config> col = Service.MongoDBRepo.getCollection(Database.COL_CONFIG, Database.Config.class);
        Database.Config config = col.find(new Document("_id", id)).first();
        // Returns null both when no document has this id and when its config field is null.
        return config == null ? null : config.config;
    }

    @USEntry(tips = "获得缺省配置数据的列表，按照tips/_id排列",
             params = {@USParam(name = "serivce", tips = "是否微服务/过滤器的缺省配置"),
                       @USParam(name = "skip", tips = "跳过的数量"),
                       @USParam(name = "limit", tips = "返回的数量，0表示不限")},
             result = "格式：[ 总数量(long), 配置数据列表(List<Map>) ]")
    public Object[] listConfig(ServiceContext ctx, boolean service, int skip, int limit) throws Exception {
        // Service configs carry a tips text and special configs store none, so service true
        // selects tips not null and false selects tips equal to null, which in MongoDB also
        // matches documents with no tips field.
        Document q = new Document("tips", (service ? new Document("$ne", null) : null));
        MongoCollection<Database.Config> col = Service.MongoDBRepo.getCollection(Database.COL_CONFIG, Database.Config.class);
        // Sorted by tips ascending, then _id descending within equal tips.
        return new Object[] {col.countDocuments(q),
                MongoUtil.query(col, q, new Document("tips", 1).append("_id", -1),
                        skip, limit, null)};
    }

    void setConfig(int id, String tips, String config) {
        MongoCollection<Database.Config> col = Service.MongoDBRepo.getCollection(Database.COL_CONFIG, Database.Config.class);
        // A null config deletes the document; otherwise the whole document is upserted, replacing
        // any earlier tips and config.
        if (config == null) col.deleteOne(new Document("_id", id));
        else {
            Database.Config cfg = new Database.Config();
            cfg._id = id;
            cfg.tips = tips;
            cfg.config = config;
            col.replaceOne(new Document("_id", id), cfg, new ReplaceOptions().upsert(true));
        }
    }

    @USEntry(tips = "设置微服务/过滤器的缺省配置数据", readonly = false,
             params = {@USParam(name = "jclass", tips = "Java的类名字"),
                       @USParam(name = "version", tips = "接口的版本号"),
                       @USParam(name = "config", tips = "配置参数，JSON格式字符串，null表示删除")})
    public void setServiceConfig(ServiceContext ctx, String jclass, int version, String config) throws Exception {
        int hash = Util.hash(jclass, "" + version);
        // The tips text is the class name, a dash and Util.getVersion of the version; being
        // non-null, it puts this config in the service list of listConfig.
        setConfig(hash, jclass + "-" + Util.getVersion(version), config);
    }

    @USEntry(tips = "设置指定的缺省配置数据", readonly = false,
             params = {@USParam(name = "id", tips = "配置参数ID，1:container，2:container's acl，3:container's router，4:container's log，-1:rest，-2:rest's acl，-3:rest's router，-4:rest's log"),
                       @USParam(name = "config", tips = "配置参数，JSON格式字符串，null表示删除")})
    public void setSpecConfig(ServiceContext ctx, int id, String config) throws Exception {
        // tips is null here, so these configs show up only when listConfig is called with service
        // false.
        setConfig(id, null, config);
    }

    @USEntry(tips = "获得仿真数据",
             params = {@USParam(name = "service", tips = "微服务名字，不能为null"),
                       @USParam(name = "entry", tips = "接口名字，不能为null")},
             result = "仿真数据，XML格式字符串")
    public String getMockData(ServiceContext ctx, String service, String entry) throws Exception {
        MongoCollection<Database.Mock> col = Service.MongoDBRepo.getCollection(Database.COL_MOCK, Database.Mock.class);
        // The mock id is hashed from service and entry, so each pair has at most one mock; null is
        // returned when none is stored.
        Database.Mock mock = col.find(new Document("_id", Util.hash(service, entry))).first();
        return mock == null ? null : mock.data;
    }

    @USEntry(tips = "获得缺省配置数据的列表，按照service/entry排列",
             params = {@USParam(name = "serivce", tips = "微服务名字，null表示不限"),
                       @USParam(name = "skip", tips = "跳过的数量"),
                       @USParam(name = "limit", tips = "返回的数量，0表示不限")},
             result = "格式：[ 总数量(long), 配置数据列表(List<Map>) ]")
    public Object[] listMockData(ServiceContext ctx, String service, int skip, int limit) throws Exception {
        Document q = new Document();
        // service is matched exactly, unlike the partial matching in listJar and listService.
        if (service != null) q.append("service", service);
        MongoCollection<Database.Mock> col = Service.MongoDBRepo.getCollection(Database.COL_MOCK, Database.Mock.class);
        // Element 0 is the total count before paging and element 1 the page sorted by service then
        // entry, ascending.
        return new Object[] {col.countDocuments(q),
                MongoUtil.query(col, q, new Document("service", 1).append("entry", 1),
                        skip, limit, null)};
    }

    @USEntry(tips = "设置仿真数据", readonly = false,
             params = {@USParam(name = "service", tips = "微服务名字，不能为null"),
                       @USParam(name = "entry", tips = "接口名字，不能为null"),
                       @USParam(name = "data", tips = "仿真数据，XML格式字符串，null表示删除")})
    public void setMockData(ServiceContext ctx, String service, String entry, String data) throws Exception {
        MongoCollection<Database.Mock> col = Service.MongoDBRepo.getCollection(Database.COL_MOCK, Database.Mock.class);
        int id = Util.hash(service, entry);
        // A null data deletes the mock for this pair; any other value upserts it, so setting twice
        // keeps only the last data.
        if (data == null) col.deleteOne(new Document("_id", id));
        else {
            Database.Mock mock = new Database.Mock();
            mock._id = id;
            mock.service = service;
            mock.entry = entry;
            mock.data = data;
            col.replaceOne(new Document("_id", id), mock, new ReplaceOptions().upsert(true));
        }
    }
}
