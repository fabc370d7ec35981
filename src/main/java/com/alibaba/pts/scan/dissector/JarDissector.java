/*
 * Walks the entries of an archive, recording nested jars, properties files and YAML files as
 * AppPackageFileEntity objects, and gathers the class references found in class files. All results
 * go into static maps that JarScanner resets before each root jar and reads afterwards. A nested
 * jar or war is copied to a temporary file, extracted to the output directory and passed back into
 * parseJarByFile. Every level of recursion therefore shares the same maps. Entity paths start with
 * a prefix relative to the scan directory or the temp root.
 */
package com.alibaba.pts.scan.dissector;

import com.alibaba.fastjson.JSON;
import com.alibaba.pts.scan.model.AppPackageFileEntity;
import com.alibaba.pts.scan.model.MetaVO;
import com.alibaba.pts.scan.util.FileUtil;
import com.alibaba.pts.scan.util.PluginPackageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

public class JarDissector {

    /**
     * Keyed by the jar's path without its extension; used to attach pom.properties coordinates to
     * the jar that holds them.
     */
    public static Map<String, AppPackageFileEntity> jarNameFileEntityMap = new HashMap<>();
    /**
     * Insertion order becomes the order of lines in the output file.
     */
    public static Map<String, AppPackageFileEntity> allEntityMap = new LinkedHashMap<>();
    public static String rootFileEntityName = null;

    /**
     * Maps a referenced class name to the classes that reference it from outside its package
     * prefix; a list may stay empty.
     */
    public static Map<String, List<String>> importMap = new HashMap<>();

    /**
     * 解析 jar 包中的各个文件，统一文件路径前缀；内嵌的 jar/war 会被解压后递归解析。
     */
    public static void parseJarByFile(File file) throws IOException, StringIndexOutOfBoundsException {
        JarFile jarFile = new JarFile(file, false, ZipFile.OPEN_READ);

        Enumeration<JarEntry> zipEntries = jarFile.entries();
        // Default prefix starts at rootFileEntityName; when the path lacks that name, indexOf
        // gives -1 and substring throws the exception JarScanner catches.
        String prefixName = jarFile.getName().substring(jarFile.getName().indexOf(rootFileEntityName));

        // 指定的是文件时，以其所在目录作为扫描根目录
        File scanFile = new File(FileUtil.scanDir);
        // A scan path that names a file is replaced by its parent directory, e.g.
        // "/data/apps/demo.jar" becomes "/data/apps/". This changes the shared scanDir for all
        // later calls.
        if (scanFile.isFile()) {
            FileUtil.scanDir = scanFile.getParentFile() == null ? FilenameUtils.getPath(file.getAbsolutePath()) :
                scanFile.getParentFile().getAbsolutePath() + File.separator;
        }
        // The trailing separator lets the substring below begin exactly at the relative path.
        FileUtil.scanDir = FileUtil.scanDir.endsWith(File.separator) ? FileUtil.scanDir :
            FileUtil.scanDir + File.separator;
        // For example, scanDir "/data/apps/" and jar "/data/apps/demo.jar" give "demo.jar", then
        // "demo" once the extension is removed.
        if (jarFile.getName().indexOf(FileUtil.scanDir) != -1) {
            prefixName = jarFile.getName().substring(FileUtil.scanDir.length());
        }
        // A nested jar extracted under the temp root takes its prefix from that root. The
        // pom.properties lookup in parsePropFileEntity needs this prefix to equal the key
        // parseJarFileEntity stored for that jar.
        if (jarFile.getName().indexOf(FileUtil.getTempRoot()) != -1) {
            prefixName = jarFile.getName().substring(FileUtil.getTempRoot().length());
        }

        prefixName = FilenameUtils.removeExtension(prefixName);

        while (zipEntries.hasMoreElements()) {
            JarEntry zipEntry = zipEntries.nextElement();

            String entryName = zipEntry.getName();

            Boolean isPkgIgnore = PluginPackageUtils.isIgnorePkg(entryName);
            Boolean isPluginIgnore = PluginPackageUtils.isIgnorePlugin(entryName);
            if (isPkgIgnore || isPluginIgnore) {
                continue;
            }

            // On Windows, entry names get backslashes so that the joined path and the
            // File.separator checks below agree.
            if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
                entryName = entryName.replace("/", File.separator);
            }
            entryName = prefixName + File.separator + entryName;
            if (entryName.endsWith(".jar") || entryName.endsWith(".war")) {
                // parse jar
                parseJarFileEntity(jarFile, zipEntry, entryName);
            } else if (entryName.endsWith(".properties")) {
                // parse properties
                parsePropFileEntity(jarFile, zipEntry, entryName, prefixName);
            } else if ((entryName.endsWith(".yaml") || entryName.endsWith(".yml")) && entryName.indexOf("lib") == -1) {
                // parse yaml
                parseYamlFileEntity(jarFile, zipEntry, entryName);
            } else if (entryName.endsWith(".class")) {
                // The ignore check uses the raw entry name with '/' turned to '.', e.g.
                // "com/x/A.class" becomes "com.x.A.class", whatever the OS.
                if (!PluginPackageUtils.isIgnoreClz(zipEntry.getName().replace("/", "."))) {
                    parseImports(jarFile, zipEntry);
                }
            }
        }
        // 同时关闭从该 jar 打开的条目流
        jarFile.close();
    }

    /**
     * parse imports
     */
    private static void parseImports(JarFile jarFile, JarEntry zipEntry) throws IOException {

        // use javassist to parse import
        InputStream inputStream = jarFile.getInputStream(zipEntry);
        ClassPool pool = ClassPool.getDefault();
        CtClass ctClass;
        try {
            ctClass = pool.makeClass(inputStream);
        } catch (Exception e) {
            // ignore it when an exception occurs when generating ctClass
            return;
        }

        Collection<String> refClasses = ctClass.getRefClasses();

        for (String importClz : refClasses) {
            Boolean isIgnore = PluginPackageUtils.isIgnorePkg(importClz);
            if (isIgnore) {
                continue;
            }
            // Every name that is not ignored gets a key, even when no reference is added;
            // filterMapVal removes such keys later.
            if (importMap.get(importClz) == null) {
                importMap.put(importClz, new ArrayList<>());
            }

            // 按包名前缀过滤同一包下的引用
            String prefix = importClz;
            String[] split = importClz.split("\\.");
            List<String> strings = Arrays.asList(split);
            // The prefix is the first PACKAGE_LENGTH dot-separated segments; a shorter name is
            // used whole as the prefix.
            if (split.length >= PluginPackageUtils.PACKAGE_LENGTH) {
                strings = strings.subList(0, PluginPackageUtils.PACKAGE_LENGTH);
                prefix = String.join(".", strings);
            }

            // A reference is recorded only when the referencing class name does not contain the
            // prefix anywhere, so references within the same package prefix are dropped.
            if (ctClass.getName().indexOf(prefix) == -1) {
                importMap.get(importClz).add(ctClass.getName());
            }
        }
        // Removes the class from the shared default pool, so the pool does not keep every class it
        // has read.
        ctClass.detach();
    }

    /**
     * generate Jar file to parse.
     *
     * @param jarFile a jar file
     * @param zipEntry a entry of the jar file
     * @param entryName a relative file path in jar
     * @throws IOException
     */
    private static void parseJarFileEntity(JarFile jarFile, JarEntry zipEntry, String entryName) throws IOException {

        // Key is the entry path without extension, e.g. "demo/lib/a-1.0.jar" gives
        // "demo/lib/a-1.0".
        String jarKeyName = FilenameUtils.removeExtension(entryName);

        AppPackageFileEntity packageFileEntity = new AppPackageFileEntity();
        packageFileEntity.setPath(entryName);
        packageFileEntity.setLength(zipEntry.getSize());
        packageFileEntity.setMd5(DigestUtils.md5Hex(jarFile.getInputStream(zipEntry)));
        packageFileEntity.setType("jar");
        jarNameFileEntityMap.put(jarKeyName, packageFileEntity);
        // The entity is recorded before the normalize check, so a jar that fails that check is
        // still listed but never extracted or parsed.
        allEntityMap.put(jarKeyName, packageFileEntity);

        // 条目名称中的 ".." 不得越出所在 jar 的目录
        if (FilenameUtils.normalize(zipEntry.getName()) == null) {
            return;
        }

        InputStream is = null;
        try {
            is = jarFile.getInputStream(zipEntry);
            // An IOException is only reported here, so the remaining entries of the outer jar are
            // still processed.
            parseFileFromInputStream(entryName, is);
        } catch (IOException e) {
            System.out.println("jar文件解析失败 " + entryName);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * dissect .properties file.
     *
     * @param jarFile a jar file
     * @param zipEntry a entry of the jar file
     * @param entryName a relative file path in jar
     * @throws IOException
     */
    private static void parsePropFileEntity(JarFile jarFile, JarEntry zipEntry, String entryName, String prefixName)
        throws IOException {
        // Only key names are kept as content; if parsing fails, the map stays empty and the entity
        // is still built.
        AppPackageFileEntity packageFileEntity = new AppPackageFileEntity();
        packageFileEntity.setPath(entryName);
        packageFileEntity.setLength(zipEntry.getSize());
        packageFileEntity.setMd5(DigestUtils.md5Hex(jarFile.getInputStream(zipEntry)));
        packageFileEntity.setType("properties");

        Map<String, String> map = new HashMap<>();
        try {
            map = PropertiesDissector.parseKeyFromInputStream(jarFile.getInputStream(zipEntry));
        } catch (Exception e) {
            System.out.println(
                "properties文件非标准格式，解析失败 " + entryName);
        }

        // filter
        if (!entryName.endsWith("pom.properties") && entryName.indexOf(
            File.separator + "lib") != -1) {
            return;
        }

        // Properties files under a path containing separator + "lib" were dropped above, unless
        // they are pom.properties; pom.properties entries feed metadata and are never added to
        // allEntityMap.
        packageFileEntity.setContent(JSON.toJSONString(map.keySet()));
        if (!entryName.endsWith("pom.properties")) {
            allEntityMap.put(entryName, packageFileEntity);
        }

        // pom.properties 中的坐标信息关联到所属 jar
        if (entryName.endsWith("pom.properties")) {
            MetaVO metaVO = new MetaVO();
            if (map.get("artifactId") != null) {
                metaVO.setArtifactId(map.get("artifactId"));
            }
            if (map.get("groupId") != null) {
                metaVO.setGroupId(map.get("groupId"));
            }
            if (map.get("version") != null) {
                metaVO.setVersion(map.get("version"));
            }

            try {
                // prefixName names the jar being read, so the coordinates go to its entity; the
                // first pom.properties found wins, and a missing key throws a
                // NullPointerException, which is ignored.
                if (jarNameFileEntityMap.get(prefixName).getMeta() == null) {
                    jarNameFileEntityMap.get(prefixName).setMeta(metaVO);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * dissect .yaml file.
     *
     * @param jarFile a jar file
     * @param zipEntry a entry of the jar file
     * @param entryName a relative file path in jar
     */
    private static void parseYamlFileEntity(JarFile jarFile, JarEntry zipEntry, String entryName) throws IOException {
        AppPackageFileEntity packageFileEntity = new AppPackageFileEntity();
        packageFileEntity.setPath(entryName);
        packageFileEntity.setLength(zipEntry.getSize());
        packageFileEntity.setMd5(DigestUtils.md5Hex(jarFile.getInputStream(zipEntry)));
        packageFileEntity.setType("yaml");

        List<String> yamlKeys = new ArrayList<>();
        try {
            // If parsing fails, the key list stays empty and the entity is still recorded.
            yamlKeys = YamlDissector.parseKeysFromStream(jarFile.getInputStream(zipEntry));
        } catch (Exception e) {
            System.out.println(
                "yaml文件非标准格式，解析失败 " + entryName);
        }

        packageFileEntity.setContent(JSON.toJSONString(yamlKeys));
        allEntityMap.put(entryName, packageFileEntity);
    }

    private static void parseFileFromInputStream(String entryName, InputStream is) throws IOException {
        // Copies the entry's bytes to a temporary file, extracts it into OUTPUT_PATH for
        // buildImport, then parses it recursively; a FileNotFoundException skips both of the last
        // two steps.
        String newTempJarPath = FileUtil.getNewTempJarPath(entryName);
        File jarFile = new File(newTempJarPath + FilenameUtils.getName(entryName));
        if (!jarFile.getParentFile().exists()) {
            jarFile.getParentFile().mkdirs();
        }

        FileOutputStream fos = null;
        try {
            // out jar file
            fos = new FileOutputStream(jarFile);
            byte[] b = new byte[1024];
            int len = -1;
            while ((len = is.read(b)) != -1) {
                fos.write(b, 0, len);
            }

        } catch (FileNotFoundException e) {
            System.out.println("file not found. " + jarFile.getPath());
            return;
        } catch (IOException e) {
            System.out.println("read or write error in JarDissector#parseFileFromInputStream.");
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        // 解压到输出目录，buildImport 读取解压后的 class 文件
        FileUtil.deCompress(jarFile, FileUtil.OUTPUT_PATH);

        // parse sub jar
        parseJarByFile(jarFile);
    }
}
