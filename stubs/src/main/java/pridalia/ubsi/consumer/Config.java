// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.consumer;

import java.io.File;

/** Consumer的配置 */
public class Config {

    /** 统一目录的分隔符，去掉末尾的分隔符 */
    public static String repaireDir(String dir) {
        String res = dir.trim().replace('/', File.separatorChar).replace('\\', File.separatorChar);
        while (res.length() > 1 && res.endsWith(File.separator)) res = res.substring(0, res.length() - 1);
        return res;
    }
}
