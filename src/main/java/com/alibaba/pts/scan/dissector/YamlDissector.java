package com.alibaba.pts.scan.dissector;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlDissector {

    public static List<String> parseKeysFromStream(InputStream is) {

        List<String> list = new ArrayList<>();

        Yaml yaml = new Yaml();
        Map load = yaml.loadAs(is, Map.class);
        list.addAll(load.keySet());

        return list;
    }
}
