/*
 * Builds jars in memory with Javassist, writes them under a folder in the user's home, runs
 * JarScanner.scanStart on that folder and checks the JSON-lines result it writes for each jar.
 * appJar and jar build the input. scan resets the output folder and the static FileUtil.scanDir
 * before each run, and lines indexes one jar's result by path. The tests rely on the scan
 * returning the number of jars, and on each nested library's record carrying its Maven meta and
 * the application classes that import it.
 */
package com.alibaba.pts.scan;

import com.alibaba.pts.scan.dissector.YamlDissector;
import com.alibaba.pts.scan.util.FileUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JarScannerTest {

    /**
     * Path of the nested library inside the app jar. In a fat jar it moves under BOOT-INF/, giving
     * BOOT-INF/lib/acme-util-1.0.jar, which the tests use as a lookup key.
     */
    static final String LIB = "lib/acme-util-1.0.jar";

    /**
     * A jar holding the class importer, which uses com.acme.util.Strings of the nested library.
     */
    public static byte[] appJar(String classPrefix, String importer) throws Exception {
        // true appends the system class path, so java.lang.Object resolves when the method body
        // below is compiled.
        ClassPool pool = new ClassPool(true);
        CtClass lib = pool.makeClass("com.acme.util.Strings");
        lib.addConstructor(CtNewConstructor.defaultConstructor(lib));
        CtClass app = pool.makeClass(importer);
        // The method body creates com.acme.util.Strings, so the app class's bytecode refers to
        // that library class. The test expects the scan to report this reference under the
        // library's importedClasses.
        app.addMethod(CtNewMethod.make("public Object make() { return new com.acme.util.Strings(); }", app));

        // LinkedHashMap keeps insertion order, so the entries are written to the jar in this
        // order.
        Map<String, byte[]> libEntries = new LinkedHashMap<>();
        libEntries.put("com/acme/util/Strings.class", lib.toBytecode());
        // pom.properties sits under META-INF/maven/<groupId>/<artifactId>/. Its three keys are
        // expected back as the library record's meta.
        libEntries.put("META-INF/maven/com.acme/acme-util/pom.properties",
            "groupId=com.acme\nartifactId=acme-util\nversion=1.0\n".getBytes(StandardCharsets.UTF_8));

        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Prefix plus the dotted name turned into a path: "BOOT-INF/classes/" and com.demo.App
        // give BOOT-INF/classes/com/demo/App.class.
        entries.put(classPrefix + importer.replace('.', '/') + ".class", app.toBytecode());
        // Has two top-level keys, server and spring, so the yml record's content can be checked as
        // ["server","spring"]. The nested port key is not expected to appear.
        entries.put(classPrefix + "application.yml", "server:\n  port: 8080\nspring: {}\n".getBytes(StandardCharsets.UTF_8));
        // Dropping "classes/" turns "BOOT-INF/classes/" into BOOT-INF/lib/acme-util-1.0.jar, while
        // the empty prefix leaves lib/acme-util-1.0.jar at the root.
        entries.put(classPrefix.replace("classes/", "") + LIB, jar(libEntries));
        return jar(entries);
    }

    /**
     * Writes the entries in map order with no manifest. Closing the stream in try-with-resources
     * finishes the archive before its bytes are taken.
     */
    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Writes the jars into a fresh folder and scans it, set up as CommandLine.execute does.
     */
    public static int scan(String folder, Map<String, byte[]> jars) throws IOException {
        File dir = new File(System.getProperty("user.home"), folder);
        // The folder is deleted before writing, so jars from an earlier run cannot add to the
        // count scanStart returns.
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> jar : jars.entrySet()) {
            FileUtils.writeByteArrayToFile(new File(dir, jar.getKey()), jar.getValue());
        }
        // The output folder is wiped, so lines() reads only this run's results.
        System.setProperty("pts.output", FileUtil.OUTPUT_PATH);
        FileUtils.deleteDirectory(new File(FileUtil.OUTPUT_PATH));
        // FileUtil.scanDir is static, so each call to scan overwrites the value set by the
        // previous one.
        FileUtil.scanDir = dir.getPath();
        // The tests assert that this equals the number of jars written, and 0 for an empty folder.
        return JarScanner.scanStart(dir);
    }

    /**
     * Reads FILE_JAR_LIST under OUTPUT_PATH plus the jar name, which has no ".jar" suffix. Each
     * line is one JSON object keyed by its "path". A repeated path keeps the later line.
     */
    static Map<String, JsonObject> lines(String jarName) throws IOException {
        Map<String, JsonObject> byPath = new HashMap<>();
        for (String line : FileUtils.readLines(new File(FileUtil.OUTPUT_PATH + jarName, FileUtil.FILE_JAR_LIST),
            StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            byPath.put(json.get("path").getAsString(), json);
        }
        return byPath;
    }

    @Test
    public void scansFatJarWithNestedLibrary() throws Exception {
        Map<String, byte[]> jars = new HashMap<>();
        // Fat-jar layout: the class and application.yml go under BOOT-INF/classes/, and the
        // library goes under BOOT-INF/lib/.
        jars.put("demo-boot.jar", appJar("BOOT-INF/classes/", "com.demo.App"));
        assertEquals(1, scan("fat", jars));

        Map<String, JsonObject> lines = lines("demo-boot");
        // There are three records: the jar itself, the nested library and application.yml. The
        // class file gets no record of its own.
        assertEquals(3, lines.size());
        assertEquals("jar", lines.get("demo-boot").get("type").getAsString());
        JsonObject lib = lines.get("demo-boot/BOOT-INF/" + LIB);
        assertEquals("{\"groupId\":\"com.acme\",\"artifactId\":\"acme-util\",\"version\":\"1.0\"}",
            lib.get("meta").toString());
        assertEquals("[{\"className\":\"com.acme.util.Strings\",\"importedBy\":[\"com.demo.App\"]}]",
            lib.get("importedClasses").toString());
        assertEquals("[\"server\",\"spring\"]",
            lines.get("demo-boot/BOOT-INF/classes/application.yml").get("content").getAsString());
        // No unzip working folder may remain in the jar's output folder after the scan.
        assertFalse(new File(FileUtil.OUTPUT_PATH + "demo-boot", "unzip").exists());

        // A folder with no jars scans to 0.
        assertEquals(0, scan("empty", new HashMap<>()));
    }

    @Test
    public void jarsScannedInOneRunDoNotShareImports() throws Exception {
        Map<String, byte[]> jars = new HashMap<>();
        jars.put("demo-plain.jar", appJar("", "com.demo.Plain"));
        jars.put("demo-boot.jar", appJar("BOOT-INF/classes/", "com.demo.Boot"));
        assertEquals(2, scan("both", jars));

        assertEquals("[\"com.demo.Plain\"]", lines("demo-plain").get("demo-plain/" + LIB)
            .getAsJsonArray("importedClasses").get(0).getAsJsonObject().get("importedBy").toString());
        assertEquals("[\"com.demo.Boot\"]", lines("demo-boot").get("demo-boot/BOOT-INF/" + LIB)
            .getAsJsonArray("importedClasses").get(0).getAsJsonObject().get("importedBy").toString());
    }

    @Test
    public void emptyOrCommentOnlyYamlHasNoKeys() {
        // An empty stream and a stream holding only a comment both give an empty result rather
        // than null.
        assertTrue(YamlDissector.parseKeysFromStream(new ByteArrayInputStream(new byte[0])).isEmpty());
        assertTrue(YamlDissector.parseKeysFromStream(
            new ByteArrayInputStream("# nothing set yet\n".getBytes(StandardCharsets.UTF_8))).isEmpty());
    }
}
