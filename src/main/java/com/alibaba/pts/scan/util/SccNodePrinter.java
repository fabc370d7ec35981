/*
 * Writes one line feed to end the current record. It does not flush the writer.
 */
package com.alibaba.pts.scan.util;

import java.io.FileWriter;
import java.io.IOException;

public class SccNodePrinter {

    /**
     * 结束结果文件中的一行
     */
    public static void printNewLine(FileWriter writer) throws IOException {
        writer.write("\n");
    }
}
