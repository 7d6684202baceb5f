// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

/** MongoDB的工具 */
public class MongoUtil {

    public static final String CONFIG_FILE = "mongodb.json";     // MongoDB配置的数据文件
    public static final String ServerComment = "MongoDB服务器列表，格式：[{\"host\":\"xxx\",\"port\":27017}]，null表示127.0.0.1:27017";
    public static final String AuthComment = "MongoDB用户列表，格式：[{\"username\":\"xxx\",\"password\":\"xxx\",\"database\":\"xxx\"}]，database为null表示使用工作库";

    public static class Server {
        public String host;
        public int port = 27017;
    }

    public static class Auth {
        public String username;
        public String password;
        public String database;     // 认证库
    }

    public static class Option {
        public int connectTimeout;          // 毫秒
        public int serverSelectionTimeout;  // 毫秒
    }

    public static class OptionComment {
        public String connectTimeout = "建立连接的超时时间（毫秒），0表示缺省值";
        public String serverSelectionTimeout = "选择服务器的超时时间（毫秒），0表示缺省值";
    }

    public static class Config {
        public List<Server> servers;
        public List<Auth> auth;
        public Option option;
    }

    /** 检查配置，不合法时抛出异常 */
    public static void checkConfig(Config config) throws Exception {
        if (config.servers != null) {
            for (Server server : config.servers) {
                if (server == null || Util.checkEmpty(server.host) == null) throw new Exception("invalid mongodb server: host is empty");
                if (server.port <= 0 || server.port > 65535) throw new Exception("invalid mongodb server port: " + server.port);
            }
        }
        if (config.auth != null) {
            for (Auth auth : config.auth) {
                if (auth != null && auth.username != null && auth.password == null) throw new Exception("invalid mongodb auth: no password for " + auth.username);
            }
        }
    }

    /** 建立MongoDB连接，POJO类按公共字段存取 */
    public static MongoClient getMongoClient(Config config, String db) throws Exception {
        List<ServerAddress> addrs = new ArrayList<>();
        MongoCredential credential = null;
        MongoClientOptions.Builder builder = MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())));
        if (config != null) {
            checkConfig(config);
            if (config.servers != null) {
                for (Server server : config.servers) addrs.add(new ServerAddress(server.host, server.port));
            }
            if (config.auth != null) {
                for (Auth auth : config.auth) {
                    if (auth != null && auth.username != null) {
                        credential = MongoCredential.createCredential(auth.username,
                                auth.database == null ? db : auth.database, auth.password.toCharArray());
                    }
                }
            }
            if (config.option != null && config.option.connectTimeout > 0) builder.connectTimeout(config.option.connectTimeout);
            if (config.option != null && config.option.serverSelectionTimeout > 0) builder.serverSelectionTimeout(config.option.serverSelectionTimeout);
        }
        if (addrs.isEmpty()) addrs.add(new ServerAddress("127.0.0.1", 27017));
        return credential == null ? new MongoClient(addrs, builder.build()) : new MongoClient(addrs, credential, builder.build());
    }

    /** 建立数据集及索引，indexes格式：[ 数据集名字, List<索引文档>, ... ] */
    public static void createCollectionAndIndex(MongoDatabase db, Object[] indexes) {
        List<String> names = db.listCollectionNames().into(new ArrayList<>());
        for (int i = 0; i + 1 < indexes.length; i += 2) {
            String name = (String) indexes[i];
            if (!names.contains(name)) db.createCollection(name);
            MongoCollection col = db.getCollection(name);
            for (Object index : (List) indexes[i + 1]) col.createIndex((Bson) index);
        }
    }

    /** 查询：排序、跳过、限制数量（0表示不限）、投影（null表示全部字段） */
    public static <T> List<T> query(MongoCollection<T> col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
        FindIterable<T> iter = col.find(filter);
        if (sort != null) iter = iter.sort(sort);
        if (skip > 0) iter = iter.skip(skip);
        if (limit > 0) iter = iter.limit(limit);
        if (projection != null) iter = iter.projection(projection);
        return iter.into(new ArrayList<>());
    }
}
