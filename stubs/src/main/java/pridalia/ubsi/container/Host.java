// UBSI容器的替身（stand-in）：只做容器承载本服务的部分
package pridalia.ubsi.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.cli.Request;
import pridalia.ubsi.common.Util;

/**
 * 运行说明: Host folder entry [arg ...]<br>
 * 在folder上建立ServiceContext，初始化服务，调用指定的接口并输出结果，然后关闭服务。
 * 参数"null"表示null，String参数取原文，其他参数按JSON解析
 */
public class Host {

    static final String SERVICE_CLASS = "pridalia.service.ubsi.repo.Service";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("运行说明: Host folder entry [arg ...]");
            System.exit(1);
        }
        Class cls = Class.forName(SERVICE_CLASS);
        ServiceContext ctx = new ServiceContext(args[0]);
        Method entry = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(args[1]) && (m.isAnnotationPresent(USEntry.class) || m.isAnnotationPresent(USInfo.class) ||
                    m.isAnnotationPresent(USConfigGet.class) || m.isAnnotationPresent(USConfigSet.class))) entry = m;
        }
        int code = 0;
        invoke(cls, USInit.class, ctx);
        try {
            if (entry == null) throw new Exception("entry not found: " + args[1]);
            Type[] types = entry.getGenericParameterTypes();
            if (types.length != args.length - 1) throw new Exception("entry " + args[1] + " needs " + (types.length - 1) + " argument(s)");
            Object[] params = new Object[types.length];
            params[0] = ctx;
            for (int i = 1; i < types.length; i++) {
                String arg = args[i + 1];
                params[i] = "null".equals(arg) ? null : (types[i] == String.class ? arg : Util.json2Type(arg, types[i]));
            }
            Object target = Modifier.isStatic(entry.getModifiers()) ? null : cls.getConstructor().newInstance();
            Request.printJson(entry.invoke(target, params));
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            System.err.println(t);
            code = 2;
        }
        invoke(cls, USClose.class, ctx);
        System.exit(code);
    }

    /** 调用带有指定注解的生命周期方法 */
    static void invoke(Class cls, Class annotation, ServiceContext ctx) throws Exception {
        for (Method m : cls.getMethods()) {
            if (m.isAnnotationPresent(annotation)) m.invoke(null, ctx);
        }
    }
}
