// Stand-in for Google Tag Manager's DataLayer: keeps the pushed values in memory, newest last.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    private final List<Map<String, Object>> pushed = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public void push(Map<String, Object> update) {
        // Only appends a copy; Tag Manager's DataLayer also merges the values into its model.
        pushed.add(new HashMap<String, Object>(update));
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> map = new HashMap<String, Object>(update);
        map.put("event", eventName);
        pushed.add(map);
    }

    public List<Map<String, Object>> getPushed() {
        return pushed;
    }

    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected key/value pairs");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < objects.length; i += 2) {
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }
}
