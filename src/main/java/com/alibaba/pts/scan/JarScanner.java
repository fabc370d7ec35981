/*
 * Scans each jar or war found under a target path, one at a time, and writes a JSON-lines
 * inventory of what each one contains. For each file it resets the static maps in JarDissector and
 * records the root entity with its MD5 and size. JarDissector then walks the archive, extracting
 * nested jars and gathering class references into importMap. Next it drops references that no
 * class recorded and attaches to each nested jar the referenced classes that its extracted class
 * files provide. Last, it deletes the per-jar temporary directory and writes every entity to the
 * output file. Because the state is static, jars must be processed strictly one after another, in
 * this order of calls.
 */
package com.alibaba.pts.scan;

import com.alibaba.fastjson.JSON;
import com.alibaba.pts.scan.dissector.JarDissector;
import com.alibaba.pts.scan.model.AppPackageFileEntity;
import com.alibaba.pts.scan.model.ImportedClassVO;
import com.alibaba.pts.scan.util.FileUtil;
import com.alibaba.pts.scan.util.FileWriteBuilder;
import com.alibaba.pts.scan.util.SccNodePrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * jar 包扫描入口
 */
public class JarScanner {

    /**
     * Returns how many candidate files remained after filtering, not how many were scanned; a file
     * skipped on a parse failure still counts. A result of 0 tells the caller that nothing was
     * scanned.
     */
    public static int scanStart(File target) throws IOException {
        Collection<File> fileList = FileUtil.findFromDirs(target);
        fileList = FileUtil.filterFile(fileList);

        if (fileList.size() == 0) {
            return fileList.size();
        }

        System.out.println("待扫描的文件清单：");
        for (File file : fileList) {
            System.out.println("- " + file.getName());
        }

        for (File file : fileList) {

            long start = System.currentTimeMillis();

            // JarDissector keeps its results in static fields, so fresh maps are needed for each
            // jar; otherwise entities and imports from an earlier jar would appear in this jar's
            // output.
            JarDissector.allEntityMap = new LinkedHashMap<>();
            JarDissector.jarNameFileEntityMap = new HashMap<>();
            JarDissector.importMap = new HashMap<>();
            String jarName = FilenameUtils.getBaseName(file.getName());
            // Must be set before parseJarByFile, which cuts its path prefix at this name, and
            // before buildImport, which uses it to find the unzip directory and to skip the root
            // jar.
            JarDissector.rootFileEntityName = jarName;
            AppPackageFileEntity rootFileEntity = new AppPackageFileEntity();
            rootFileEntity.setPath(jarName);
            try (FileInputStream fis = new FileInputStream(file)) {
                rootFileEntity.setMd5(DigestUtils.md5Hex(fis));
            }
            rootFileEntity.setLength(file.length());
            rootFileEntity.setType("jar");
            // The root entity goes into the LinkedHashMap first, so it heads the output, which
            // follows insertion order.
            JarDissector.allEntityMap.put(JarDissector.rootFileEntityName, rootFileEntity);
            JarDissector.jarNameFileEntityMap.put(JarDissector.rootFileEntityName, rootFileEntity);

            // 解析 jar 包内文件
            try {
                // Only StringIndexOutOfBoundsException is caught, for example when JarDissector's
                // substring gets -1 because the jar path lacks rootFileEntityName; an IOException
                // leaves scanStart.
                JarDissector.parseJarByFile(file);
            } catch (StringIndexOutOfBoundsException e) {
                System.out.println("当前jar目录树解析失败." + jarName);
                continue;
            }

            // 去除 value 为空的 import
            JarDissector.importMap = filterMapVal(JarDissector.importMap);

            // 生成 import 并写入到相对应的 file 中
            List<AppPackageFileEntity> appPackageFileEntities = buildImport(JarDissector.allEntityMap);

            // 删除临时文件
            try {
                // Runs only after buildImport, because buildImport reads the extracted class files
                // under this directory; a failed delete does not stop the output from being
                // written.
                FileUtils.deleteDirectory(new File(FileUtil.OUTPUT_PATH + JarDissector.rootFileEntityName));
            } catch (IOException e) {
                // ignore
            }
            saveAppPackInfo2Files(appPackageFileEntities, file);

            long rt = System.currentTimeMillis() - start;
            System.out.println("扫描完成 " + file.getName() + ", 耗时" + rt + "ms.");
        }

        return fileList.size();
    }

    /**
     * Keeps only entries with a non-empty list. A class name maps to an empty list when every
     * class that referenced it shared its package prefix, so such names never reach the matching
     * in buildImport.
     */
    private static Map<String, List<String>> filterMapVal(Map<String, List<String>> importMap) {
        Map<String, List<String>> map = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : importMap.entrySet()) {
            if (entry.getValue().size() > 0) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    /**
     * Turns every referenced class name into a relative .class path. For each nested jar other
     * than the root, it then lists the class files extracted under unzip/<base name> and keeps
     * those whose relative path matches one of these. For each match it attaches an
     * ImportedClassVO for every referenced name mapped to that path. All entities are returned in
     * map order, matched or not.
     */
    private static List<AppPackageFileEntity> buildImport(Map<String, AppPackageFileEntity> allFileEntities) {
        List<AppPackageFileEntity> results = new ArrayList<>(allFileEntities.size());

        String unzipPath = FileUtil.OUTPUT_PATH + JarDissector.rootFileEntityName + File.separator
            + "unzip" + File.separator;

        // 将引用的类名转换为 class 文件的相对路径
        List<String> importClzPaths = new ArrayList<>();
        // 内部类与外部类对应同一个 class 文件，保留全部类名
        Map<String, List<String>> importClzAndPathInfo = new HashMap<>();
        for (String path : JarDissector.importMap.keySet()) {
            StringBuilder builder = new StringBuilder();
            String temPath = path;
            // An inner class lives in its outer class's file: "a.b.Outer$Inner" and "a.b.Outer"
            // both become "a/b/Outer.class" on a '/' platform and share one list.
            if (path.indexOf("$") != -1) {
                temPath = path.substring(0, path.indexOf("$"));
            }
            temPath = temPath.replace(".", File.separator);
            builder.append(temPath).append(".class");
            importClzAndPathInfo.computeIfAbsent(builder.toString(), k -> new ArrayList<>()).add(path);
            importClzPaths.add(builder.toString());
        }

        Boolean isImport = false;
        for (AppPackageFileEntity pluginEntity : allFileEntities.values()) {
            String pluginBaseName = FilenameUtils.getName(pluginEntity.getPath());
            // Stripping .jar or .war makes the name match both rootFileEntityName and the
            // directory name under unzip.
            if (pluginBaseName.endsWith(".jar") || pluginBaseName.endsWith(".war")) {
                pluginBaseName = FilenameUtils.getBaseName(pluginBaseName);
            }

            if ("jar".equals(pluginEntity.getType())) {
                if (!pluginBaseName.equals(JarDissector.rootFileEntityName)) {
                    if (pluginEntity.getMeta() != null) {
                        // A jar with pom metadata is searched only when some referenced class
                        // starts with the first two segments of its groupId; a jar without
                        // metadata is always searched.
                        isImport = checkImportExists(JarDissector.importMap, pluginEntity.getMeta().getGroupId());
                    }
                    if (isImport || pluginEntity.getMeta() == null) {

                        List<String> curPluginClzFilePaths = new ArrayList<>();
                        String scanClzPath = unzipPath + pluginBaseName;
                        Collection<File> classFiles = FileUtils.listFiles(new File(scanClzPath),
                            new String[] {"class"}, true);
                        for (File file : classFiles) {
                            // Drops the scan directory and its separator, e.g.
                            // ".../unzip/lib-a/a/b/C.class" becomes "a/b/C.class", the same form
                            // as importClzPaths.
                            String clzPath = file.getPath().substring(scanClzPath.length() + 1);
                            curPluginClzFilePaths.add(clzPath);
                        }

                        // 只保留被引用到的类
                        curPluginClzFilePaths.retainAll(importClzPaths);

                        if (!curPluginClzFilePaths.isEmpty()) {
                            for (String path : curPluginClzFilePaths) {
                                // The lookup finds a list because retainAll kept only paths from
                                // importClzPaths, and each of those was also put here as a key.
                                for (String importClz : importClzAndPathInfo.get(path)) {
                                    ImportedClassVO importsVO = new ImportedClassVO(importClz,
                                        JarDissector.importMap.get(importClz));
                                    pluginEntity.getImportedClasses().add(importsVO);
                                }
                            }
                        }
                    }
                }
            }

            results.add(pluginEntity);
        }

        return results;
    }

    /**
     * For example, groupId "org.example.tools" becomes "org.example" and matches any import key
     * starting with that text; a groupId with a single segment is used whole.
     */
    private static boolean checkImportExists(Map<String, List<String>> importMap, String groupId) {
        // 只取 groupId 的前两段作为匹配前缀
        String[] split = groupId.split("\\.");
        groupId = split.length > 1 ? String.format("%s.%s", split[0], split[1]) : groupId;

        for (Map.Entry<String, List<String>> entry : importMap.entrySet()) {
            if (entry.getKey().startsWith(groupId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes one JSON object per line to FILE_JAR_LIST, in a folder named after the scanned file,
     * and records the path so CommandLine can list it.
     */
    private static void saveAppPackInfo2Files(List<AppPackageFileEntity> appPackageFileEntities, File file)
        throws IOException {

        FileUtil.makeSureDir(FileUtil.OUTPUT_PATH);

        // Cuts at the last dot only, so "app.v2.jar" gives "app.v2".
        String appName = file.getName().substring(0, file.getName().lastIndexOf("."));

        String outputPath = FileUtil.getTempPath(appName + File.separator + FileUtil.FILE_JAR_LIST);
        FileUtil.showOutputPaths.add(outputPath);
        FileWriter bizWriter = FileWriteBuilder.createFile(outputPath);
        for (AppPackageFileEntity item : appPackageFileEntities) {
            bizWriter.write(JSON.toJSONString(item));
            SccNodePrinter.printNewLine(bizWriter);
        }
        bizWriter.close();
    }
}
