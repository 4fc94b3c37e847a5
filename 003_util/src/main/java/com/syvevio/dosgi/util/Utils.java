/*
 * Reads multivalue properties from a service reference or a map as lists of strings, and parses
 * such a property into filters. Both paths go through one conversion that accepts a String, a
 * String array or a Collection and gives an empty list otherwise.
 */
package com.syvevio.dosgi.util;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

    /**
     * A String, String[] or Collection property as a list of strings; none gives an empty list.
     */
    public static List<String> getStringMultivalue(ServiceReference sref, String key) {
        return toStrings(sref.getProperty(key));
    }

    public static List<String> getStringMultivalue(Map<String, Object> properties, String key) {
        return toStrings(properties.get(key));
    }

    /**
     * The multivalue property as filters; one that doesn't parse is logged and left out.
     */
    public static List<Filter> getFilters(ServiceReference sref, String key) {
        // Filters keep the order of the strings; a bad one is logged and skipped, so the list may
        // be shorter than the property.
        List<Filter> filters = Lists.newArrayList();
        for (String s : getStringMultivalue(sref, key)) {
            try {
                filters.add(FrameworkUtil.createFilter(s));
            } catch (InvalidSyntaxException e) {
                LOG.warn("Ignoring invalid filter {} in {} of {}", s, key, sref);
            }
        }
        return filters;
    }

    /**
     * A null value or any other type gives an empty list; collection elements go through
     * String.valueOf, so a null element becomes "null".
     */
    private static List<String> toStrings(Object value) {
        if (value instanceof String) {
            // A single String gives a one-element list that cannot be changed; the other cases
            // return new lists.
            return Collections.singletonList((String) value);
        }
        if (value instanceof String[]) {
            return Lists.newArrayList((String[]) value);
        }
        List<String> strings = Lists.newArrayList();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                strings.add(String.valueOf(o));
            }
        }
        return strings;
    }
}
