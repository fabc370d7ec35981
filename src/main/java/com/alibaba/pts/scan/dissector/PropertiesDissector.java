/*
 * Reads a Java properties stream into a plain String-to-String map, so callers get each key with
 * its value without keeping the Properties object.
 */
package com.alibaba.pts.scan.dissector;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesDissector {

    /**
     * Only entries whose key and value are both strings are copied. An empty stream gives an empty
     * map. The stream is left open for the caller to close.
     */
    public static Map<String, String> parseKeyFromInputStream(InputStream is) throws IOException {

        Properties properties = new Properties();
        properties.load(is);

        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }

        return map;
    }
}
