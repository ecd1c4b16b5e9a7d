/*
 * Picks an event logger once, when the class is initialized: it instantiates the named class by
 * reflection if that class exists and is an EventLogger, and otherwise falls back to a no-op
 * reporter. getDependencyProxy wraps that logger in a dynamic proxy whose handler forwards each
 * call and returns null when the call throws, so logging failures never reach callers.
 */
package com.ss.android.sdk.article.base.image;

import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.Logger;
import com.ss.android.sdk.common.NoOpStatsReporter;
import com.ss.android.task.lifecycle.EventLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StatsManager {

    private static final EventLogger dependencyHandler;
    private static final InvocationHandler proxyHandler;

    static {
        EventLogger handlerInstance = null;
        if (AppUtils.classExists("com.ss.android.sdk.common.a")) {
            try {
                Object obj = Class.forName("com.ss.android.sdk.common.a").newInstance();
                if (obj instanceof EventLogger) {
                    handlerInstance = (EventLogger)obj;
                }
            } catch (Throwable th) {
                // Any failure while loading or constructing the class is logged and leaves the
                // no-op fallback in place.
                Logger.warn("CommonDependencyManager", "load CommonDependencyHandler exception: " + th);
            }
        }
        dependencyHandler = handlerInstance != null ? handlerInstance : new NoOpStatsReporter();
        proxyHandler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (dependencyHandler == null) {
                    return null;
                }
                try {
                    return method.invoke(dependencyHandler, args);
                } catch (Throwable e) {
                    return null;
                }
            }
        };
    }

    /**
     * Each call builds a new proxy, but every proxy shares the one handler and the logger chosen
     * at class initialization.
     */
    public static EventLogger getDependencyProxy() {
        return (EventLogger)Proxy.newProxyInstance(StatsManager.class.getClassLoader(),
                new Class[]{EventLogger.class}, proxyHandler);
    }
}
