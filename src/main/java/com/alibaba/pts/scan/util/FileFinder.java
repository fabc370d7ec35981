/*
 * Collects files whose names end in any of the given suffixes, recursing through subdirectories.
 * Results from repeated scanFileList calls accumulate in one set, which getFileList returns as is.
 */
package com.alibaba.pts.scan.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileFinder {
    private final String[] SUFFIX;
    private HashSet<File> fileList = new HashSet<>();

    FileFinder(String[] suffix) {
        this.SUFFIX = suffix;
    }

    /**
     * 扫描出目录下所有后缀的文件列表
     */
    public void scanFileList(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            // TrueFileFilter lets listFiles descend into every subdirectory, while the suffix
            // filter decides which files are kept.
            fileList.addAll(FileUtils.listFiles(dir, new FileFilterSuffix(SUFFIX), TrueFileFilter.INSTANCE));
        }
    }

    /**
     * 返回扫描到的文件列表
     */
    public Set<File> getFileList() {
        return fileList;
    }

    private static class FileFilterSuffix implements IOFileFilter {
        private final String[] suffix;

        FileFilterSuffix(String[] suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean accept(File file) {
            // The isFile check keeps directories out even when their names end with a suffix;
            // endsWith is case-sensitive, so ".jar" does not match "A.JAR".
            if (file.isFile()) {
                for (String s : suffix) {
                    if (file.getName().endsWith(s)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean accept(File dir, String name) {
            for (String s : suffix) {
                if (name.endsWith(s)) {
                    return true;
                }
            }
            return false;
        }
    }
}
