package org.selvevia.service;

import java.util.HashMap;
import java.util.Map;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Static facade over one Guice injector. A bean asked for by class is built once, with its
 * {@code @Inject} fields filled, and the same instance is handed out afterwards, so a panel and the
 * code it starts share one service. Managers injected into beans are Guice singletons.
 */
public class ApplicationContext {

    private static final Injector INJECTOR = Guice.createInjector();

    private static final Map<Class<?>, Object> BEANS = new HashMap<>();

    private ApplicationContext() {
    }

    /**
     * Re-entrant: a bean whose field initializers ask for other beans is still being built while
     * they are looked up.
     */
    public static synchronized <T> T getBean(Class<T> clazz) {
        Object bean = BEANS.get(clazz);
        if (bean == null) {
            bean = INJECTOR.getInstance(clazz);
            BEANS.put(clazz, bean);
        }
        return clazz.cast(bean);
    }
}
