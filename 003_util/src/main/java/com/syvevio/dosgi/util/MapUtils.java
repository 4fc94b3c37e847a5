package com.syvevio.dosgi.util;

import java.util.Map;

public class MapUtils {

    /**
     * The value under key when it is a T, else null.
     */
    public static <T> T get(Map<String, Object> map, String key, Class<T> type) {
        Object value = map.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
