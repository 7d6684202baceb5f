/*
 * Wraps Maven Resolver to download artifacts, list versions and resolve dependency trees into a
 * local repository directory. Static state is shared by all callers: RepoUrl and RepoList are
 * inputs, and rebuildRepo turns them into RepoRemote. RepoRemote starts empty, so rebuildRepo must
 * run after those inputs are set and before any lookup can reach a remote. Each lookup builds a
 * fresh Repo, copies RepoRemote into its request while holding the lock on that list, and returns
 * resolver results whose files lie under RepoDir.
 */
package pridalia.service.ubsi.repo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.collection.CollectResult;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.Authentication;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.file.FileTransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.eclipse.aether.version.Version;

import pridalia.ubsi.common.Util;

/**
 * Maven仓库的Jar包获取工具
 */
public class MavenUtil {

    static final String REPO_DIR = "repository";
    static final String REPO_MIRROR = "https://maven.aliyun.com/nexus/content/groups/public/";

    /**
     * A relative path, so the local repository sits under the process's working directory.
     */
    static String RepoDir = REPO_DIR;                   // jar的本地目录
    static String RepoUrl = null;                       // 远程仓库的地址
    static List<Config.RepoAddr> RepoList = null;      // 私有仓库地址列表
    static RemoteRepository RepoMirror;
    static List<RemoteRepository> RepoRemote = new ArrayList<>();

    /**
     * Rebuilds the remote list under the RepoRemote lock in a fixed order: the RepoUrl repository,
     * then each usable RepoList entry, then the mirror last. Entries are normalized in place
     * through Util.checkEmpty. An entry with a null url is skipped, but ids still follow list
     * positions, so three entries with the middle one lacking a url yield remote1 and remote3.
     */
    static void rebuildRepo() {
        synchronized (MavenUtil.RepoRemote) {
            // The mirror is built once and reused on every rebuild.
            if (RepoMirror == null) {
                RepoMirror = new RemoteRepository.Builder("mirror", "default", REPO_MIRROR).build();
            }
            RepoRemote.clear();
            if (RepoUrl != null) {
                RepoRemote.add(new RemoteRepository.Builder("remote", "default", RepoUrl).build());
            }
            if (RepoList != null) {
                for (int i = 0; i < RepoList.size(); i++) {
                    Config.RepoAddr ra = RepoList.get(i);
                    ra.url = Util.checkEmpty(ra.url);
                    ra.user = Util.checkEmpty(ra.user);
                    ra.password = Util.checkEmpty(ra.password);
                    if (ra.url != null) {
                        RemoteRepository rr;
                        if (ra.user != null && ra.password != null) {
                            Authentication auth = new AuthenticationBuilder().addUsername(ra.user)
                                    .addPassword(ra.password).build();
                            rr = new RemoteRepository.Builder("remote" + (i + 1), "default", ra.url)
                                    .setAuthentication(auth).build();
                        } else {
                            rr = new RemoteRepository.Builder("remote" + (i + 1), "default", ra.url).build();
                        }
                        RepoRemote.add(rr);
                    }
                }
            }
            RepoRemote.add(RepoMirror);
        }
    }

    /**
     * Resolver system plus a session whose local repository is RepoDir; registering the basic
     * connector with file and HTTP transporters lets remotes use file or http(s) URLs.
     */
    static class Repo {
        RepositorySystem repoSystem;
        RepositorySystemSession repoSession;

        Repo() {
            DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
            locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
            locator.addService(TransporterFactory.class, FileTransporterFactory.class);
            locator.addService(TransporterFactory.class, HttpTransporterFactory.class);
            repoSystem = locator.getService(RepositorySystem.class);
            DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
            LocalRepository local = new LocalRepository(RepoDir);
            session.setLocalRepositoryManager(repoSystem.newLocalRepositoryManager(session, local));
            repoSession = session;
        }

        Artifact artifact(String gId, String aId, String ver) {
            return new DefaultArtifact(gId + ":" + aId + ":" + ver);
        }

        /**
         * Deletes only plain files in the version directory, leaving subdirectories, and does
         * nothing when the directory is absent.
         */
        void clearCache(String gId, String aId, String ver) throws Exception {
            File dir = new File(getJarPath(gId, aId, ver));
            if (dir.exists() && dir.isDirectory()) {
                for (File f : dir.listFiles()) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Maps coordinates to the Maven directory layout, with groupId dots turned into separators. On
     * Windows the separator is doubled twice so that, used as a replaceAll replacement, it yields
     * one backslash: org.foo, bar, 1.0 gives repository\org\foo\bar\1.0, and
     * repository/org/foo/bar/1.0 with a slash separator.
     */
    static String getJarPath(String gId, String aId, String ver) {
        String path = MavenUtil.RepoDir + File.separator +
                gId.replaceAll("\\.", File.separator.replaceAll("\\\\", "\\\\\\\\"));
        return path + File.separator + aId + File.separator + ver;
    }

    /**
     * Resolves one artifact from the remotes, or from the local copy unless newest wiped it first,
     * and returns it with its local file set; a failure to resolve is thrown.
     */
    static Artifact getArtifact(String gId, String aId, String ver, boolean newest) throws Exception {
        Repo repo = new Repo();
        if (newest) {
            repo.clearCache(gId, aId, ver);
        }

        Artifact artifact = repo.artifact(gId, aId, ver);
        ArtifactRequest req = new ArtifactRequest();
        synchronized (MavenUtil.RepoRemote) {
            for (RemoteRepository rr : MavenUtil.RepoRemote) {
                req.addRepository(rr);
            }
        }
        req.setArtifact(artifact);

        ArtifactResult res = repo.repoSystem.resolveArtifact(repo.repoSession, req);
        return res.getArtifact();
    }

    static List<String> getVersions(String gId, String aId) throws Exception {
        Repo repo = new Repo();
        // The extra colon leaves the extension slot empty and makes [0,) the version, a Maven
        // range covering every version from 0 upward.
        Artifact artifact = repo.artifact(gId, aId, ":[0,)");
        VersionRangeRequest req = new VersionRangeRequest();
        synchronized (MavenUtil.RepoRemote) {
            for (RemoteRepository rr : MavenUtil.RepoRemote) {
                req.addRepository(rr);
            }
        }
        req.setArtifact(artifact);

        VersionRangeResult res = repo.repoSystem.resolveVersionRange(repo.repoSession, req);
        // 原地把Version替换为其字符串形式
        List list = res.getVersions();
        for (int i = 0; i < list.size(); i++) {
            list.set(i, ((Version) list.get(i)).toString());
        }
        return list;
    }

    /**
     * Works in two steps: collectDependencies builds the transitive graph, then
     * resolveDependencies downloads each node's file into the local repository. newest clears only
     * the root artifact's cached files.
     */
    static List<Artifact> getDependency(String gId, String aId, String ver, boolean newest) throws Exception {
        Repo repo = new Repo();
        if (newest) {
            repo.clearCache(gId, aId, ver);
        }

        Artifact artifact = repo.artifact(gId, aId, ver);
        Dependency depend = new Dependency(artifact, null);
        CollectRequest req = new CollectRequest();
        req.setRoot(depend);
        synchronized (MavenUtil.RepoRemote) {
            for (RemoteRepository rr : MavenUtil.RepoRemote) {
                req.addRepository(rr);
            }
        }
        CollectResult cr = repo.repoSystem.collectDependencies(repo.repoSession, req);
        DependencyNode root = cr.getRoot();

        DependencyRequest dr = new DependencyRequest();
        dr.setRoot(root);
        DependencyResult res = repo.repoSystem.resolveDependencies(repo.repoSession, dr);

        PreorderNodeListGenerator nlg = new PreorderNodeListGenerator();
        root.accept(nlg);

        // 原地把ArtifactResult替换为其Artifact
        List list = res.getArtifactResults();
        for (int i = 0; i < list.size(); i++) {
            list.set(i, ((ArtifactResult) list.get(i)).getArtifact());
        }
        return list;
    }
}
