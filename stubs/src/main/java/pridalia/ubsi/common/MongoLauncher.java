// MongoDB的替身（stand-in）：启动mongo-java-server的内存数据库
package pridalia.ubsi.common;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** 运行说明: MongoLauncher [port]，在127.0.0.1上监听（缺省27017），直到进程结束 */
public class MongoLauncher {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        // Data lives only in memory, unlike a default MongoDB server.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("MongoDB (in-memory) listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
