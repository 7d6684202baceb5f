// UBSI框架的替身（stand-in）：按本项目的调用方编写，只含被调用的成员
package pridalia.ubsi.common;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;

/** 常用工具 */
public class Util {

    /** 空字符串（或只有空白）返回null */
    public static String checkEmpty(String str) {
        return str == null || str.trim().isEmpty() ? null : str;
    }

    public static List toList(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** [key, value, key, value, ...] 转换为BSON文档 */
    public static Document toBson(Object[] kv) {
        Document doc = new Document();
        for (int i = 0; i + 1 < kv.length; i += 2) doc.append((String) kv[i], kv[i + 1]);
        return doc;
    }

    /** [key, value, key, value, ...] 转换为Map */
    public static <K, V> Map<K, V> toMap(Object... kv) {
        Map map = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    /** JSON字符串转换为指定的类型 */
    public static <T> T json2Type(String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    /** 字符串组合的哈希值，跨进程稳定（null按空值处理） */
    public static int hash(String... strs) {
        return Arrays.hashCode(strs);
    }

    /** 模糊查询的正则表达式，缺省为"包含"，head/tail表示匹配开头/结尾 */
    public static Pattern fuzzyMatch(String str, boolean ignoreCase, boolean head, boolean tail) {
        String regex = (head ? "^" : "") + Pattern.quote(str) + (tail ? "$" : "");
        return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    /** 版本号"x.y.z"转换为整数：x*1000000 + y*1000 + z，无效时为0 */
    public static int getVersion(String ver) {
        int res = 0;
        String[] parts = ver == null ? new String[0] : ver.trim().split("\\.");
        for (int i = 0; i < 3; i++) {
            res *= 1000;
            try {
                if (i < parts.length) res += Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return res;
    }

    /** 整数版本号转换为"x.y.z" */
    public static String getVersion(int ver) {
        return (ver / 1000000) + "." + (ver / 1000 % 1000) + "." + (ver % 1000);
    }

    /** 删除目录及其中的所有文件 */
    public static void rmdir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) rmdir(f);
        }
        dir.delete();
    }
}
