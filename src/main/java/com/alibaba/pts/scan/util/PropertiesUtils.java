/*
 * Looks up keys in pts-scanner.properties, found in the directory of the class path entry. Every
 * lookup reloads that file into one shared static Properties.
 */
package com.alibaba.pts.scan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class PropertiesUtils {

    public static final String PTS_PROPERTIES = "pts-scanner.properties";

    private static Properties properties = new Properties();

    public static String getPropertyVal(String key) throws IOException {
        // Reloading on each call picks up file edits. Keys already loaded stay even if later
        // removed, and a failed load is only printed.
        load();
        String property = properties.getProperty(key);
        if (property == null || property.isEmpty()) {
            return null;
        }
        return property;
    }

    // reads the config file that sits next to the jar on the class path
    private static void load() throws IOException {

        String jarPath = System.getProperty("java.class.path");
        File file = new File(jarPath);

        String absolutePath = file.getAbsolutePath();
        // Cuts at the last separator: "/opt/app/scan.jar" gives "/opt/app/pts-scanner.properties".
        String parentDir = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
        String configFilePath = parentDir + File.separator + PTS_PROPERTIES;

        try (FileInputStream inputStream = FileUtils.openInputStream(new File(configFilePath))) {
            properties.load(inputStream);
            System.out.println("success load config from " + configFilePath);
        } catch (Exception e) {
            System.out.println("failed load config from " + configFilePath);
        }

    }

}
