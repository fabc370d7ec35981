/*
 * Starts a ScannerServer once for the class, on the port taken from the pts.server property,
 * storing what it receives in a folder under the user's home. The tests then drive the licence
 * check, the local upload, zipping and the upload callback through it. scanOneJar reuses
 * JarScannerTest.scan to produce a fresh result before each upload test. The server refuses every
 * licence key, so both the CommandLine run and the non-local upload end in their error messages.
 */
package com.alibaba.pts.scan.upload;

import com.alibaba.pts.scan.JarScannerTest;
import com.alibaba.pts.scan.server.ScannerServer;
import com.alibaba.pts.scan.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.alibaba.pts.scan.command.CommandLineTest.capture;
import static com.alibaba.pts.scan.command.CommandLineTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs that talk to the server, against the stand-in of stubs/ at -Dpts.server.
 */
public class UploadFileUtilTest {

    static final File SERVER_FOLDER = new File(System.getProperty("user.home"), "server");

    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Cleared once before the server starts, so stored zips and fileUris.txt hold only this
        // class's requests.
        FileUtils.deleteDirectory(SERVER_FOLDER);
        // Only the port is taken from the URI; the server always binds 127.0.0.1.
        server = ScannerServer.start(URI.create(System.getProperty("pts.server")).getPort(), SERVER_FOLDER);
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for running exchanges.
        server.stop(0);
    }

    /**
     * A fresh scan of a single plain jar, demo.jar, so its result lands under OUTPUT_PATH +
     * "demo".
     */
    static void scanOneJar() throws Exception {
        assertEquals(1, JarScannerTest.scan("upload",
            Collections.singletonMap("demo.jar", JarScannerTest.appJar("", "com.demo.App"))));
    }

    @Test
    public void licenceKeyIsRefusedByTheServer() throws Exception {
        // The temp directory exists, so the argument checks pass and the key reaches the server.
        // The server runs in the same JVM, so its log line of the key appears in the captured
        // output.
        String printed = run(FileUtils.getTempDirectoryPath(), "SOME-KEY");
        assertTrue(printed.contains("userFeatures x-pts-licenseKey=SOME-KEY"));
        assertTrue(printed.contains("ERROR: LicenseKey无效，请参考文档"));
        // A refused key ends the run before any scan.
        assertFalse(printed.contains("扫描结果输出目录"));
    }

    @Test
    public void localUploadPostsTheZippedResult() throws Exception {
        scanOneJar();
        File result = new File(FileUtil.OUTPUT_PATH + "demo", FileUtil.FILE_JAR_LIST);

        // "local" selects StorageType.LOCAL, which posts the zipped result to the server's upload
        // endpoint.
        String printed = capture(() -> UploadFileUtil.uploadFiles(FileUtil.OUTPUT_PATH, "SOME-KEY", "local"));

        assertTrue(printed.contains("上传完成 demo ."));
        // The server stores the multipart file under its own name, demo1.zip. Its FILE_JAR_LIST
        // entry must match the local result byte for byte.
        try (ZipFile zip = new ZipFile(new File(SERVER_FOLDER, "demo1.zip"))) {
            assertArrayEquals(FileUtils.readFileToByteArray(result),
                IOUtils.toByteArray(zip.getInputStream(zip.getEntry(FileUtil.FILE_JAR_LIST))));
        }
        // The zip built beside the result must be gone after the upload.
        assertFalse(new File(result.getParent(), "demo1.zip").exists());
    }

    @Test
    public void zipKeepsEachFileInItsOwnEntry() throws Exception {
        File dir = new File(System.getProperty("user.home"), "several");
        FileUtils.write(new File(dir, "a.txt"), "first", StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "b.txt"), "second", StandardCharsets.UTF_8);

        // Each file gets its own entry, prefixed by the given name, e.g. several/a.txt. Both
        // entries are read back separately to check this.
        try (ZipFile zip = new ZipFile(FileUtil.zipFile(dir.getParent(), dir, "several"))) {
            assertEquals("first", IOUtils.toString(zip.getInputStream(zip.getEntry("several/a.txt")), StandardCharsets.UTF_8));
            assertEquals("second", IOUtils.toString(zip.getInputStream(zip.getEntry("several/b.txt")), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void objectStorageUploadIsRefusedAndCallbackStillSent() throws Exception {
        scanOneJar();

        // A null type takes the non-local path. The server refuses the credential request, yet the
        // callback is still sent.
        String printed = capture(() -> UploadFileUtil.uploadFiles(FileUtil.OUTPUT_PATH, "SOME-KEY", null));

        assertTrue(printed.contains("上传秘钥验证失败,请检查licenseKey是否正确"));
        // With nothing uploaded, the callback sends an empty list, which the server appends as the
        // single line "[]".
        assertEquals("[]\n", FileUtils.readFileToString(new File(SERVER_FOLDER, "fileUris.txt"), StandardCharsets.UTF_8));
    }
}
