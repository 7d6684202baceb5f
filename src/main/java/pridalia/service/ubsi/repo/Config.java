/*
 * Holds the repo service's settings as public fields. Each setting has a current value, a _restart
 * twin that starts from the same value, and a _comment text describing it. The Maven and
 * resource-path defaults are read from MavenUtil and ServiceDeploy statics when an instance is
 * created, while the Mongo fields start null.
 */
package pridalia.service.ubsi.repo;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

/**
 * repo的配置参数
 */
public class Config {

    /*
     * Maven参数
     */
    public String maven_url = MavenUtil.RepoUrl;
    public String maven_url_restart = MavenUtil.RepoUrl;
    public String maven_url_comment = "Maven远程仓库的URL地址";
    /**
     * Both list fields hold the same List object as MavenUtil.RepoList, so entries that
     * MavenUtil.rebuildRepo normalizes in place show up here too.
     */
    public List<Config.RepoAddr> maven_repo = MavenUtil.RepoList;
    public List<Config.RepoAddr> maven_repo_restart = MavenUtil.RepoList;
    public String maven_repo_comment = "Maven私有仓库列表，格式：[{\"url\":\"xxx\",\"user\":\"xxx\",\"password\":\"xxx\"}]";

    /*
     * 服务部署的资源文件路径
     */
    public String resource_path = ServiceDeploy.resourcePath;
    public String resource_path_restart = ServiceDeploy.resourcePath;
    public String resource_path_comment = "资源文件所在目录，null表示使用rewin.ubsi.script服务中名为rewin.ubsi.repo的目录配置项";

    /*
     * Mongo参数
     */
    public List<MongoUtil.Server> mongo_servers;    // MongoDB的服务器地址信息
    public List<MongoUtil.Server> mongo_servers_restart;    // MongoDB的服务器地址信息
    public String mongo_servers_comment = MongoUtil.ServerComment;
    public List<MongoUtil.Auth> mongo_auth;         // MongoDB的用户信息
    public List<MongoUtil.Auth> mongo_auth_restart;         // MongoDB的用户信息
    public String mongo_auth_comment = MongoUtil.AuthComment;
    public MongoUtil.Option mongo_option;           // MongoDB连接的配置选项
    public MongoUtil.Option mongo_option_restart;           // MongoDB连接的配置选项
    public MongoUtil.OptionComment mongo_option_comment = new MongoUtil.OptionComment();


    /**
     * One remote repository entry; MavenUtil.rebuildRepo turns it into a remote repository and
     * attaches credentials only when user and password are both non-null.
     */
    public static class RepoAddr {
        public String url;
        public String user;
        public String password;
    }

    public static class ConfigFile {
        public String maven_url;
        public List<RepoAddr> maven_repo;
        public String resource_path;
    }

    public static class Info {
        public String groupId;
        public String artifactId;
        public String version;
        public String build_maven;
    }

}
