/*
 * Returns the top-level keys of a YAML document, building only standard Java types; an empty
 * document or one with only comments yields an empty list.
 */
package com.alibaba.pts.scan.dissector;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlDissector {

    public static List<String> parseKeysFromStream(InputStream is) {

        List<String> list = new ArrayList<>();

        // 只构造标准类型；顶层不是 Map 时抛出 ClassCastException
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        Map load = yaml.load(is);
        // 空文件或只有注释的文件没有 key
        if (load != null) {
            // Keys are added as loaded, so a numeric key stays a number.
            list.addAll(load.keySet());
        }

        return list;
    }
}
