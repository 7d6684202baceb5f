/*
 * Runs the lifecycle and configuration hooks of the repository service. init points the Maven
 * helper at a local repository under the container's path and applies the Maven and resource
 * settings from the JSON data file. It then opens the MongoDB client and ensures the collections
 * and indexes exist. The three static Mongo fields are shared with the deploy entries, which reach
 * collections through MongoDBRepo, so init must run before them and close clears them. getConfig
 * and setConfig exchange a Config that holds both the live Mongo settings and those saved for the
 * next start.
 */
package pridalia.service.ubsi.repo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.aether.artifact.Artifact;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

@UService(
		name = "pridalia.ubsi.repo",
		tips = "UBSI软件仓库服务",
		version = "2.3.2",
		release = true,
		container = "2.3.0"
		)
public class Service extends ServiceDeploy {
	static final String SERVICE_NAME = "pridalia.ubsi.repo";
	static final String CONFIG_FILE = SERVICE_NAME + ".json";
	static final String PROPS_FILE = SERVICE_NAME + ".properties";
	/**
	 * These are the settings the live client was built from in init. setConfig never replaces
	 * them, so getConfig keeps reporting them as current until the next init.
	 */
	static MongoUtil.Config MongoDBConfig = null;
	static MongoClient MongoDBClient = null;
	static MongoDatabase MongoDBRepo = null;
	
	/* ********** 生命周期 ********** */
	
	@USInit
	public static void init(ServiceContext ctx) throws Exception {
		// 本地Maven仓库路径
		MavenUtil.RepoDir = ctx.getLocalPath() + File.separator + MavenUtil.REPO_DIR;
		// 读取配置
		Config.ConfigFile cfile = ctx.readDataFile(CONFIG_FILE, Config.ConfigFile.class);
		// With no config file, the Maven and resource statics keep their existing values, and
		// rebuildRepo still runs.
		if (cfile != null) {
			MavenUtil.RepoUrl = Util.checkEmpty(cfile.maven_url);
			MavenUtil.RepoList = cfile.maven_repo;
			resourcePath = Util.checkEmpty(cfile.resource_path);
		}
		// 重建Maven仓库配置
		MavenUtil.rebuildRepo();
		// 建立工作库
		MongoDBConfig = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
		MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, Database.DB);
		MongoDBRepo = MongoDBClient.getDatabase(Database.DB);
		MongoUtil.createCollectionAndIndex(MongoDBRepo, Database.Indexes);
	}
	
	@USClose
	public static void close(ServiceContext ctx) throws Exception {
		if (MongoDBClient != null) {
			MongoDBClient.close();
			MongoDBClient = null;
		}
		MongoDBConfig = null;
		MongoDBRepo = null;
	}
	
	@USInfo
	public static Config.Info info(ServiceContext ctx) throws Exception {
		Config.Info info = new Config.Info();
		// 读取属性文件
		Properties props = new Properties();
		try (InputStream in = Service.class.getClassLoader().getResourceAsStream(PROPS_FILE)) {
			props.load(in);
			info.groupId = props.getProperty("groupId");
			info.artifactId = props.getProperty("artifactId");
			info.version = props.getProperty("version");
			// 查询Maven仓库中的构件版本
			try {
				// A failure to resolve the version is stored as the exception text in build_maven
				// instead of failing info, so the other fields are still returned.
				Artifact artifact = MavenUtil.getArtifact(info.groupId, info.artifactId, info.version, true);
				info.build_maven = artifact.getVersion();
			} catch (Exception e) {
				info.build_maven = e.toString();
			}
		}
		return info;
	}
	
	@USConfigGet
	public static Config getConfig(ServiceContext ctx) throws Exception {
		Config res = new Config();
		// 当前配置
		if (MongoDBConfig != null) {
			res.mongo_servers = MongoDBConfig.servers;
			res.mongo_auth = MongoDBConfig.auth;
			// Each auth entry that has a username gets its password replaced with a mask before
			// the config is returned.
			if (res.mongo_auth != null) {
				for (MongoUtil.Auth auth : res.mongo_auth) {
					if (auth.username != null) auth.password = "******";
				}
			}
			res.mongo_option = MongoDBConfig.option;
		}
		// 重启配置
		MongoUtil.Config config = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
		if (config != null) {
			res.mongo_servers_restart = config.servers;
			res.mongo_auth_restart = config.auth;
			if (res.mongo_auth_restart != null) {
				for (MongoUtil.Auth auth : res.mongo_auth_restart) {
					if (auth.username != null) auth.password = "******";
				}
			}
			res.mongo_option_restart = config.option;
		}
		return res;
	}
	
	@USConfigSet
	public static void setConfig(ServiceContext ctx, String json) throws Exception {
		Config cfg = Util.json2Type(json, Config.class);
		if (cfg == null) return;
		// 检查、保存MongoDB配置
		MongoUtil.Config config = new MongoUtil.Config();
		config.servers = cfg.mongo_servers;
		config.auth = cfg.mongo_auth;
		config.option = cfg.mongo_option;
		// Validation runs before anything is saved, so a rejected Mongo config leaves both data
		// files unchanged.
		MongoUtil.checkConfig(config); // 若不合法，将抛出异常
		// The new Mongo settings are only written to disk; the open MongoDB client is not rebuilt
		// here.
		ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
		// MAVEN配置
		Config.ConfigFile cfile = new Config.ConfigFile();
		cfile.maven_url = Util.checkEmpty(cfg.maven_url);
		cfile.maven_repo = cfg.maven_repo;
		cfile.resource_path = Util.checkEmpty(cfg.resource_path);
		ctx.saveDataFile(CONFIG_FILE, cfile);
		// Unlike the Mongo settings, the Maven and resource settings take effect immediately.
		MavenUtil.RepoUrl = Util.checkEmpty(cfg.maven_url);
		MavenUtil.RepoList = cfg.maven_repo;
		MavenUtil.rebuildRepo();
		resourcePath = Util.checkEmpty(cfg.resource_path);
	}
	
}
