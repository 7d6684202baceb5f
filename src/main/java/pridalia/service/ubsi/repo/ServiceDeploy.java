/*
 * Pushes a stored microservice or filter, with the JARs it needs, to a remote container through
 * direct requests, and uploads its resource files. The deploy entry looks up the service and JAR
 * records in MongoDB. The static deploy then follows a fixed order: find dependencies, uninstall
 * any existing copy, upload and register missing JARs with the main JAR last, upload resources,
 * install, apply the default config, and start. Progress lines carry elapsed seconds and are
 * collected in a log list returned to the caller. resourcePath is shared with Service, which sets
 * it from its config.
 */
package pridalia.service.ubsi.repo;

import com.mongodb.client.MongoCollection;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.aether.artifact.Artifact;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.Info;
import pridalia.ubsi.container.ServiceContext;

public class ServiceDeploy extends ServiceEntry {
	/**
	 * This has three states: null means ask the script service for a path, blank means upload no
	 * resources, and anything else is the directory to use.
	 */
	static String resourcePath = null; // 指定的资源路径
	
	/* ********** 算法 ********** */
	
	static void addLog(List<String> log, DecimalFormat df, long start, String msg) {
		// The elapsed time is formatted by df; with "000.000", 2500 ms after start becomes
		// "002.500" in front of the message.
		double dv = (System.currentTimeMillis() - start) / 1000.0;
		msg = df.format(dv) + " " + msg;
		if (log != null) log.add(msg);
		else System.out.println(msg);
	}
	
	/**
	 * 部署微服务/过滤器到指定的容器，同步操作<br>
	 * res[0]: 0 成功, 1 部署失败, 2 默认配置失败, 3 启动失败
	 * log: 过程日志，为null时输出到控制台
	 * df: 耗时的输出格式
	 * config: 缺省的配置参数，为空时不设置
	 * depends: JAR包的依赖关系，为null时在方法内部查询
	 */
	static void deploy(int[] res, String host, int port, Database.Service srv, Database.Jar jar, List<String> log, DecimalFormat df, long start, String config, List<Artifact> depends) throws Exception {
		// Callers may pass a precomputed list; the entry passes null, so the list is resolved here
		// from the Maven repository.
		if (depends == null) {
			addLog(log, df, start, "查找JAR包的依赖关系");
			depends = MavenUtil.getDependency(jar.group, jar.artifact, jar.version, false);
		}
		addLog(log, df, start, "检查目标容器：" + host + "#" + port);
		Context context = Context.request("", new Object[] {"getRuntime", null});
		Info.Runtime info = Codec.toType(context.direct(host, port), Info.Runtime.class);
		// 微服务/过滤器
		boolean has = false;
			// A filter has no name and is matched by class name among the running filters; a
			// service is matched by name.
			if (srv.name == null && info.filters != null) { // 增加过滤器
				for (Info.FRuntime fr : info.filters) {
					if (fr.class_name.equals(srv.jclass)) {
						has = true;
						break;
					}
				}
			}
			if (srv.name != null && info.services.containsKey(srv.name)) { // 更新微服务
				has = true;
			}
		if (has) { // 卸载服务
			addLog(log, df, start, "发现" + (srv.name == null ? ("过滤器" + srv.jclass) : ("微服务" + srv.name)) + "，卸载");
			context = Context.request("", new Object[] {
					"uninstall", srv.name == null ? srv.jclass : srv.name
			});
			Integer result = context.direct(host, port);
			// A non-zero uninstall result aborts before any upload; a null result counts as
			// success.
			if (result != null && result != 0) // 卸载返回非0时，JAR包仍被使用，停止替换
				throw new Exception("JAR包\"" + jar.artifact + "-" + jar.version + "\"仍在被其他\"微服务/过滤器\"使用，无法替换");
		}
		// 部署JAR包，检查每个依赖包是否已部署，未部署的上传
		addLog(log, df, start, "----------------");
		// This stays 1 unless the main JAR is actually uploaded, so a main JAR already on the
		// container is not registered again.
		int main_deployed = 1;
		String main_fname = "";
		List<Object[]> main_depend = new ArrayList<>();
		for (Artifact artifact : depends) {
			String gid = artifact.getGroupId();
			String aid = artifact.getArtifactId();
			String ver = artifact.getBaseVersion();
			// Core and system libraries are neither uploaded nor listed as dependencies of the
			// main JAR.
			if ("pridalia.ubsi.core".equals(aid) || "ubsi-core-ce".equals(aid) || ServiceContext.isSysLib(gid, aid, ver)) // 特殊jar或系统JAR包直接跳过
				continue;
			main_depend.add(new Object[] {gid, aid, ver});
			addLog(log, df, start, "部署" + aid + " : " + ver);
			context = Context.request("", new Object[] {
					"hasJar", gid, aid, ver
			});
			// A positive answer means the JAR is present, so it is skipped but stays in
			// main_depend. Zero or negative leads to an upload, and only a negative answer leads
			// to registration.
			int deployed = context.direct(host, port);
			if (deployed > 0) continue;
			File jfile = artifact.getFile();
			if (jfile == null) throw new Exception("jar file not found, " + gid + "/" + aid + "/" + ver);
			String fname = jfile.getName();
			addLog(log, df, start, "上传" + fname);
			byte[] buf = null;
			// 按1MB分块上传
			try (RandomAccessFile raf = new RandomAccessFile(jfile, "r")) {
				// A 2.5 MB file (2621440 bytes) is sent at offsets 0 and 1048576 with the reused 1
				// MB buffer, then at 2097152 with a fresh 524288-byte buffer; an empty file sends
				// nothing.
				for (long left = raf.length(), offset = 0; offset < left; offset += 1048576L) {
					if (left - offset <= 1048576L) {
						buf = new byte[(int)(left - offset)]; // 大小变化需要重新构造
					} else {
						if (buf == null)
							buf = new byte[1048576];
					}
					raf.seek(offset);
					raf.readFully(buf);
					context = Context.request("", new Object[] {
							"uploadJar", fname, offset, buf
					});
					context.direct(host, port);
				}
			}
			// 注册JAR包
			if (jar.group.equals(gid) && jar.artifact.equals(aid) && jar.version.equals(ver)) { // 主JAR包放后面
				main_deployed = deployed;
				main_fname = fname;
				main_depend.remove(main_depend.size() - 1); // 主JAR包刚加入在最后，直接去掉
				continue;
			}
			if (deployed < 0) {
				addLog(log, df, start, "注册" + fname);
				context = Context.request("", new Object[] {
						"registerJar", gid, aid, ver, fname, null
				});
				context.direct(host, port);
			}
		}
		if (main_deployed < 0) { // 最后注册主JAR包
			addLog(log, df, start, "注册" + main_fname);
			// Each entry of main_depend is a group, artifact and version triple.
			context = Context.request("", new Object[] {"registerJar", jar.group, jar.artifact, jar.version, main_fname, main_depend.toArray()});
			context.direct(host, port);
		}
		
		// 上传资源文件
		uploadResource(host, port, srv, log, df, start);
		
		// 装载服务/过滤器
		addLog(log, df, start, "添加" + (srv.name == null ? ("过滤器" + srv.jclass) : ("微服务" + srv.name)));
		// If install fails, the main JAR is unregistered and the result is logged: positive means
		// success, negative means error, zero means still in use. The original exception is then
		// rethrown, so res[0] stays 1.
		try {
			context = Context.request("",
					new Object[] {"install", srv.name, srv.jclass, // 微服务：srv.name 不为null, 过滤器：srv.name为null
							new Object[] {jar.group, jar.artifact, jar.version}
					});
			context.direct(host, port);
		} catch (Exception e1) {
			// 添加失败时注销主JAR包
			addLog(log, df, start, "添加失败，注销" + main_fname);
			try {
				context = Context.request("",
						new Object[] {"unregisterJar", jar.group, jar.artifact, jar.version});
				int ret = context.direct(host, port);
				addLog(log, df, start, "注销" + (ret > 0 ? "成功" : (ret < 0 ? "异常" : "无效, JAR包仍在使用中")));
			} catch (Exception e2) {
				addLog(log, df, start, "注销失败, " + e2.toString());
			}
			throw e1;
		}
		
		// From here on, a failure in setConfig or setStatus leaves result 2, since the JAR and
		// service are already installed.
		res[0] = 2; // 此时JAR包已部署
		// 设置服务/过滤器的配置
		if (config != null && !config.trim().isEmpty()) {
			addLog(log, df, start, "设置缺省的配置参数");
			context = Context.request("",
					new Object[] {"setConfig",
							srv.name == null ? srv.jclass : srv.name, config
					});
			context.direct(host, port);
		} else {
			addLog(log, df, start, "设置配置参数：无");
		}
		
		// 启动服务
		addLog(log, df, start, "----------------");
		addLog(log, df, start, "启动" + (srv.name == null ? ("过滤器" + srv.jclass) : ("微服务" + srv.name)));
		context = Context.request("",
				new Object[] {"setStatus", // 1.启动
						srv.name == null ? srv.jclass : srv.name, 1
				});
		// The start result maps true to 0 and false to 3, followed by a one-second pause before
		// returning.
		Boolean res_start = context.direct(host, port);
		addLog(log, df, start, "部署结束，启动" + (res_start ? "成功" : "失败"));
		res[0] = res_start ? 0 : 3;
		try { Thread.sleep(1000); } catch (Exception e) {}
	}
	
	/* ********** 部署 ********** */
	
	@USEntry(
			tips = "部署微服务/过滤器",
			params = {
					@USParam(name = "host", tips = "Container的主机名字"),
					@USParam(name = "port", tips = "Container的端口号"),
					@USParam(name = "sid", tips = "微服务ID")
			},
			readonly = false,
			timeout = 300,
			result = "[ 结果(0:成功;1:部署失败;2:默认配置失败;3:启动失败)，过程日志(List<String>) ]"
			)
	public Object[] deploy(ServiceContext ctx, String host, int port, int sid) {
		long start = System.currentTimeMillis();
		DecimalFormat df = new DecimalFormat("000.000");
		// This starts at 1, so any exception before install reports a deployment failure; the
		// static deploy raises it to 2, 0 or 3 as it progresses.
		int[] res = {1};
		List<String> log = new ArrayList<>();

		try {
			addLog(log, df, start, "开始部署，查找指定的微服务/过滤器及JAR包");
			// This depends on Service.init having opened MongoDBRepo.
			MongoCollection<Database.Service> col_service = Service.MongoDBRepo.getCollection(Database.COL_SERVICE, Database.Service.class);
			Database.Service srv = col_service.find(new Document("_id", sid)).first();
			if (srv == null) throw new Exception("service or filter not found");
			MongoCollection<Database.Jar> col_jar = Service.MongoDBRepo.getCollection(Database.COL_JAR, Database.Jar.class);
			Database.Jar jar = col_jar.find(new Document("_id", srv.jid)).first();
			if (jar == null) throw new Exception("jar not found");
			// 默认配置参数
			String config = getServiceConfig(ctx, srv.jclass, srv.version);
			deploy(res, host, port, srv, jar, log, df, start, config, null);
		} catch (Exception e) {
			addLog(log, df, start, "部署失败：" + e.toString());
		}
		
		return new Object[] {res[0], log};
	}
	
	@USEntry(
			tips = "清除本地仓库的数据缓冲",
			readonly = false,
			timeout = 5
			)
	public void clearRepoCache(ServiceContext ctx) throws Exception {
		// 删除本地仓库目录
		File dir = new File(MavenUtil.RepoDir);
		if (dir.exists() && dir.isDirectory()) {
			Util.rmdir(dir);
		}
	}
	
	/* ********** 资源文件上传 ********** */
	
	static void uploadResource(String host, int port, Database.Service srv, List<String> log, DecimalFormat df, long start) throws Exception {
		// 未指定 或 已指定但为空(不使用)
		String resPath = resourcePath;
		if (resPath != null && resPath.trim().isEmpty()) {
			addLog(log, df, start, "上传资源文件: 无");
			return;
		}
		// The script service is asked for this service's directory only when no path was
		// configured; a failure there is logged and treated as no path.
		if (resPath == null) {
			// 试图从rewin.ubsi.script获取
			try {
				Context context = Context.request("pridalia.ubsi.script", new Object[] {
						"getDir", "pridalia.ubsi.repo"
				});
				Map<String, Object> map = context.call();
				if (map != null) {
					resPath = Util.checkEmpty((String) map.get("path"));
				}
			} catch (Exception e) {
				addLog(log, df, start, "从rewin.ubsi.script获取资源路径\"pridalia.ubsi.repo\"失败: " + e);
			}
		}
		if (resPath == null) {
			addLog(log, df, start, "上传资源文件: 未找到资源路径配置!");
			return;
		}
		// Each service's resources sit in a subdirectory of the resource path named after its
		// class.
		File dir = new File(pridalia.ubsi.consumer.Config.repaireDir(resPath) + File.separator + srv.jclass);
		if (!dir.exists() || !dir.isDirectory()) {
			addLog(log, df, start, "上传资源文件: " + dir.getAbsolutePath() + " 不存在或不是目录!");
			return;
		}
		addLog(log, df, start, "上传资源文件: " + dir.getAbsolutePath());
		uploadDir(dir, "", host, port, srv, log, df, start);
	}
	
	static void uploadDir(File dir, String path, String host, int port, Database.Service srv, List<String> log, DecimalFormat df, long start) throws Exception {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				// Relative paths are joined with "/", so a file in sub/img is sent with path
				// "sub/img"; top-level files use an empty path.
				uploadDir(file, (path.isEmpty() ? "" : path + "/") + file.getName(), host, port, srv, log, df, start);
			}
			if (file.isFile()) {
				addLog(log, df, start, "上传 " + file.getAbsolutePath());
				// 按1MB分块上传文件
				byte[] buf = null;
				try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
					for (long left = raf.length(), offset = 0; offset < left; offset += 1048576L) {
						if (left - offset <= 1048576L) {
							buf = new byte[(int)(left - offset)]; // 大小变化需要重新构造
						} else {
							if (buf == null)
								buf = new byte[1048576];
						}
						raf.seek(offset);
						raf.readFully(buf);
						// Each chunk is sent under the service name (or the class for a filter),
						// with the relative path, file name and chunk offset.
						Context context = Context.request("", new Object[] {
								"putResourceFile", srv.name == null ? srv.jclass : srv.name, 
								path, file.getName(), offset, buf
						});
						context.direct(host, port);
					}
				}
			}
		}
	}
	
}
