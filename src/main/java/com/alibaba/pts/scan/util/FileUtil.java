/*
 * Static helpers for the scanner's files: output paths taken from system properties, listing
 * jar/war files, de-duplicating by content hash, zipping one file, unpacking a jar and dropping
 * the scanner's own jar from a list. showOutputPaths and scanDir are mutable statics shared by
 * every caller.
 */
package com.alibaba.pts.scan.util;

import com.alibaba.pts.scan.JarScanner;
import com.alibaba.pts.scan.dissector.JarDissector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    /**
     * Ends with a separator, so callers append names directly.
     */
    public final static String OUTPUT_PATH = System.getProperty("user.home") + File.separator + "pts_scanner" + File.separator;

    public final static String FILE_JAR_LIST = "package_file.txt";

    public static List<String> showOutputPaths = new ArrayList<>();

    public static String scanDir = null;

    /**
     * 去重
     */
    private static Collection<File> uniqFiles(Collection<File> files) {
        // Keyed by the MD5 hex of file contents, so files with identical bytes collapse to the
        // last one iterated; unreadable files are left out.
        HashMap<String, File> uniqMd5 = new HashMap<>(files.size());
        files.forEach(f -> {
            try {
                uniqMd5.put(DigestUtils.md5Hex(new FileInputStream(f)), f);
            } catch (IOException e) {
                System.out.println("io error ." + e.getMessage());
            }
        });
        return uniqMd5.values();
    }

    public static String getTempPath(String fileName) {
        // Plain concatenation: pts.output must end with a separator, and if the property is unset
        // the result starts with "null".
        return System.getProperty("pts.output") + fileName;
    }

    public static String getNewTempJarPath(String entryName) {
        // FilenameUtils.getPath keeps only the entry's directory prefix, e.g. "a/b/c.jar" gives
        // "a/b/".
        return getTempRoot() + FilenameUtils.getPath(entryName);
    }

    public static String getTempRoot() {
        return System.getProperty("pts.output");
    }

    /**
     * 获取所有文件
     */
    public static Collection<File> findFromDirs(File target) {
        if (!target.exists()) {
            return Collections.emptyList();
        }
        if (target.isFile()) {
            return Arrays.asList(target);
        }
        // Not recursive, and only .jar and .war extensions match.
        return FileUtils.listFiles(target, new String[] {"jar", "war"}, false);
    }

    /**
     * 判断文件是否存在,不存在则新建文件夹
     */
    public static void makeSureDir(String dir) {
        File file = new File(dir);
        if (file.exists()) {
            if (!file.isFile()) {
                return;
            }
            // A regular file at the path is replaced by a directory; mkdir suffices because its
            // parent already exists.
            FileUtils.deleteQuietly(file);
            file.mkdir();
        } else {
            file.mkdirs();
        }
    }

    /**
     * 将文件压缩到指定目录
     *
     * @param baseDir 目标zip文件存放目录
     * @param appName 应用的名称
     * @return 生成的zip文件
     */
    public static File zipFile(String baseDir, File txtFile, String appName) throws IOException {
        File zipFile = new File(baseDir + File.separator + appName + ".zip");

        //已存在则删除后重新创建
        if (zipFile.exists()) {
            zipFile.delete();
        }
        // Deleting and recreating guarantees a fresh, empty zip for the stream.
        zipFile.createNewFile();

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        // 获取zip输出流的工具类
        BufferedOutputStream bos = new BufferedOutputStream(zos);

        try {
            // 开始往zip包添加文件
            compress(zos, bos, txtFile, txtFile.getName());
        } finally {
            // Closing bos first pushes its buffered bytes into zos before zos finishes the
            // archive.
            bos.close();
            zos.close();
        }
        return zipFile;

    }

    public static void compress(ZipOutputStream out, BufferedOutputStream bos, File sourceFile, String base) throws IOException {
        if (sourceFile.isDirectory()) {// 如果是一个文件夹或者为空
            File[] files = sourceFile.listFiles();
            // listFiles returns null on an I/O error, which is then handled like an empty folder.
            if (files == null || files.length == 0) {
                // 空文件夹的处理
                out.putNextEntry(new ZipEntry(base + File.separator));
            } else {
                // 递归压缩文件夹下的每个文件
                for (int i = 0; i < files.length; i++) {
                    // Nested entry names are joined with the platform separator.
                    compress(out, bos, files[i], base + File.separator + files[i].getName());
                }
            }
        } else {// 如果是一个文件
            out.putNextEntry(new ZipEntry(base));
            try (FileInputStream fis = new FileInputStream(sourceFile);
                BufferedInputStream bis = new BufferedInputStream(fis)) {
                int tag;
                // 将源文件写入到zip包文件中
                while ((tag = bis.read()) != -1) {
                    bos.write(tag);
                }
                // 写入下一个条目之前把缓冲的内容刷到当前条目
                bos.flush();
            }
        }
    }

    public static Collection<File> filterFile(Collection<File> fileList) {
        // Location of the jar or directory that JarScanner was loaded from; any listed file with
        // the same name is dropped so the scanner never scans itself.
        URL location = JarScanner.class.getProtectionDomain().getCodeSource().getLocation();
        String fileName = FilenameUtils.getName(location.getPath());
        List<File> result = new ArrayList<>();
        for (File file : fileList) {
            if (fileName.equals(file.getName())) {
                continue;
            }
            result.add(file);
        }
        return result;
    }

    public static void deCompress(File file, String targetDir) {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream("jar", bis)) {
            JarArchiveEntry entry;
            String pluginName = FilenameUtils.getBaseName(file.getName());
            // The targetDir argument is replaced here by a path under OUTPUT_PATH, built from the
            // jar's base name.
            targetDir = OUTPUT_PATH + JarDissector.rootFileEntityName + File.separator + "unzip" + File.separator + pluginName;
            Files.createDirectories(Paths.get(targetDir));
            Path rootPath = Paths.get(targetDir).normalize();
            while ((entry = (JarArchiveEntry)ais.getNextEntry()) != null) {
                // 跳过解压后会落到目标目录之外的条目
                if (!Paths.get(targetDir).resolve(entry.getName()).normalize().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Path currentPath = Paths.get(targetDir, entry.getName());
                    // Creates the full chain when the parent is missing, otherwise only the last
                    // level.
                    if (!Files.exists(currentPath.getParent())) {
                        Files.createDirectories(currentPath);
                    } else {
                        if (!Files.exists(currentPath)) {
                            Files.createDirectory(currentPath);
                        }
                    }
                } else {
                    Path currentPath = Paths.get(targetDir).resolve(entry.getName());
                    if (!Files.exists(currentPath.getParent())) {
                        Files.createDirectories(currentPath.getParent());
                    }
                    // 把文件内容写入本地磁盘
                    try (OutputStream os = Files.newOutputStream(currentPath)) {
                        // The archive stream ends at the current entry's end, so only that entry's
                        // bytes are copied.
                        IOUtils.copy(ais, os);
                    }
                }
            }
        } catch (ArchiveException | IOException e) {
            // One failure stops the rest of the archive, and only a message is printed.
            System.out.println("jar解压失败 " + file.getPath());
        }
    }
}
