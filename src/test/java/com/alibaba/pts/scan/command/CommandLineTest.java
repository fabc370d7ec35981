/*
 * Runs CommandLine.execute and captures what it prints, checking that usage and argument errors
 * are printed before any scan starts. capture and run are reused by UploadFileUtilTest.
 */
package com.alibaba.pts.scan.command;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommandLineTest {

    public interface Job {
        void run() throws Exception;
    }

    /**
     * What the job prints.
     */
    public static String capture(Job job) throws Exception {
        // System.out is saved so that finally restores it even when the job throws; otherwise
        // later output would keep going into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both the encoding and decoding side keep the Chinese messages
        // intact.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    public static String run(String... args) throws Exception {
        return capture(() -> CommandLine.execute(args));
    }

    @Test
    public void argumentsAreCheckedBeforeAnyScan() throws Exception {
        String noArgs = run();
        // With no arguments, only the usage is printed, with no ERROR.
        assertTrue(noArgs.startsWith("命令格式："));
        assertFalse(noArgs.contains("ERROR"));

        String missingDir = run("no/such/dir", "KEY");
        assertTrue(missingDir.startsWith("ERROR: 待扫描的目录不存在"));
        assertTrue(missingDir.contains("java -jar pts-scanner.jar [扫描路径] [LicenseKey]"));
        // A missing directory prints an ERROR line and the usage, and stops before the line naming
        // the output folder.
        assertFalse(missingDir.contains("扫描结果输出目录"));
    }
}
