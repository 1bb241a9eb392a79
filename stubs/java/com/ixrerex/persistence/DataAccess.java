// Stand-in for com.ixrerex.persistence.DataAccess of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.persistence;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one model object per class for the process. load creates it with its no-argument
 * constructor the first time.
 */
public class DataAccess {

    private static final Map<Class<?>, Object> models = new HashMap<>();

    public static synchronized <T> T load(Context context, Class<T> type) {
        Object model = models.get(type);
        if (model == null) {
            try {
                model = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + type.getName(), e);
            }
            models.put(type, model);
        }
        return type.cast(model);
    }

    public static synchronized <T> void update(Context context, Class<T> type, T model) {
        models.put(type, model);
    }
}
