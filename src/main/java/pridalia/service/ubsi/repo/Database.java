/*
 * Names the MongoDB database and collections of the repo service, lists the indexes each
 * collection needs, and defines one plain class per stored document type.
 */
package pridalia.service.ubsi.repo;

import java.util.List;
import java.util.Set;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.Info;

/**
 * 数据库表结构对象
 */
public class Database {
    public static final String DB = "ubsi_repo";
    public static final String COL_JAR = "jar";
    public static final String COL_SERVICE = "service";
    public static final String COL_ENTRY = "entry";
    public static final String COL_CONFIG = "config";
    public static final String COL_MOCK = "mock";

    /**
     * Flat array of alternating pairs: a collection name at each even position, followed by that
     * collection's list of index key specs. For example, Indexes[0] is COL_JAR and Indexes[1]
     * holds its three specs. A value of 1 marks an ascending key, so the first jar index orders by
     * group, then artifact. Adding a collection means appending a name and its list together to
     * keep the pairing.
     */
    public static Object[] Indexes = new Object[] {
            COL_JAR, Util.toList(
                    Util.toBson(new Object[] {"group", 1, "artifact", 1}),
                    Util.toBson(new Object[] {"services", 1}),
                    Util.toBson(new Object[] {"filters", 1})),
            COL_SERVICE, Util.toList(
                    Util.toBson(new Object[] {"jid", 1}),
                    Util.toBson(new Object[] {"name", 1, "jclass", 1})),
            COL_ENTRY, Util.toList(
                    Util.toBson(new Object[] {"sid", 1, "name", 1})),
            COL_CONFIG, Util.toList(
                    Util.toBson(new Object[] {"tips", 1})),
            COL_MOCK, Util.toList(
                    Util.toBson(new Object[] {"service", 1})),
    };

    /**
     * Document of the jar collection; services and filters are sets, which MongoDB stores as
     * arrays, so their single-field indexes let a query find the jars listing a given name.
     */
    public static class Jar {
        public int _id;
        public String group;
        public String artifact;
        public String version;
        public String build;
        public Set<String> tags;
        public long time;
        public Set<String> services;
        public Set<String> filters;
    }

    public static class Depend {
        public String srv;
        public int ver;
        public boolean rel;
    }

    public static class Service {
        public int _id;
        public int jid;
        public String jver;
        public String jclass;
        public String name;
        public Set<String> tags;
        public String tips;
        public int version;
        public boolean release;
        public List<Depend> depends;
        public int singleton;
    }

    public static class Entry extends Info.EntryBase {
        public int _id;
        public int sid;
    }

    public static class Config {
        public int _id;
        public String tips;
        public String config;
    }

    public static class Mock {
        public int _id;
        public String service;
        public String entry;
        public String data;
    }

}
