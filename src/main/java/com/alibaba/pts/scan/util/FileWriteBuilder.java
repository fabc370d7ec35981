/*
 * Opens a writer for a result file after making sure its parent directory exists.
 */
package com.alibaba.pts.scan.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileWriteBuilder {

    /**
     * 创建结果文件，所在目录不存在时一并创建
     */
    public static FileWriter createFile(String path) throws IOException {
        File file = new File(path);
        FileUtil.makeSureDir(file.getParent());
        // FileWriter truncates an existing file and writes in the platform default charset.
        return new FileWriter(file);
    }
}
