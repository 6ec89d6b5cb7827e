/*
 * Process-wide registry that creates one instance of each requested class through its public
 * no-argument constructor on the first request and returns that same instance afterwards. Creation
 * failures become IllegalStateException, and the synchronized lookup keeps two threads from
 * creating two instances.
 */
package com.weltaria.common.managers;

import java.util.HashMap;
import java.util.Map;

public class DBTClient {
    private static final Map<Class<?>, Object> managers = new HashMap<>();

    public static synchronized <T> T getManager(Class<T> managerClass) {
        Object manager = managers.get(managerClass);
        if (manager == null) {
            try {
                manager = managerClass.getConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + managerClass.getName(), e);
            }
            managers.put(managerClass, manager);
        }
        return managerClass.cast(manager);
    }
}
