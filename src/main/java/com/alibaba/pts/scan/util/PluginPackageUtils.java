/*
 * Holds three fixed sets of name fragments and three static predicates that test one string
 * against them, each returning true at the first fragment that matches. isIgnoreClz and
 * isIgnorePkg compare the start of a fully qualified class name against IGNORED_CLASSES and
 * IGNORED_PACKAGES. isIgnorePlugin looks for any IGNORED_PLUGINS fragment anywhere inside a plugin
 * description string. The sets are built once at class initialization and wrapped with
 * Collections.unmodifiableSet, so the only state is read-only. The predicates need no setup call
 * and can be called in any order.
 */
package com.alibaba.pts.scan.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PluginPackageUtils {

    public final static Integer PACKAGE_LENGTH = 3;

    /**
     * Prefixes tested by isIgnorePkg with startsWith. A trailing dot confines a match to that
     * package and its subpackages, so "java.util." matches "java.util.List" but not
     * "java.utilities.X". Entries without the dot, such as "antlr" or "org.yaml", match any name
     * that begins with those letters. Literals listed more than once collapse into a single
     * element of the HashSet. Calling add or remove on the wrapper throws
     * UnsupportedOperationException.
     */
    public final static Set<String> IGNORED_PACKAGES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                        "com.alibaba.fastjson",
                        "lzma.sdk.", "javafx.beans.", "com.samskivert.", "org.conscrypt.", "bitronix.", "org.conscrypt.",
                        "com.lowagie.", "org.apache.el", "org.apache.juli", "com.arjuna.", "jodd",

                        "java.rmi.", "software.", "java.awt.",

                        "org.apache.htrace.shaded.", "org.apache.zookeeper.", "org.apache.yetus.",

                        //caucho的包
                        "com.caucho.", "com.thoughtworks.", "org.apache.poi.", "com.amazonaws.",

                        //Thrift
                        "org.apache.thrift.", "org.apache.hadoop.",

                        "io.protostuff.",

                        "org.apache.hbase.", "org.apache.thrift.", "com.alibaba.hbase.", "org.apache.hadoop.", "org.codehaus",


                        "groovy.", "org.quartz.", "org.threeten", "org.jooq.",
                        "com.ibm.",
                        "com.jamonapi.",
                        "com.rometools.",
                        "org.xerial.", "org.xmlbeam.",

                        "org.osgi.", "springfox.", "net.", "scala.", "liquibase.logging.", "org.eclipse.",

                        "org.jsoup.",

                        "io.netty.buffer.",


                        //aop联盟
                        "org.aopalliance.",

                        "org.apache.catalina.",

                        //metrics
                        "io.reactivex.netty.metrics.",

                        //http
                        "org.apache.http.annotation.",

                        "java.math.",

                        //glassfish
                        "org.glassfish.",

                        "org.xnio.", "io.undertow.",

                        "kotlin.", "org.jetbrains.",

                        "org.yaml",

                        "okio.",

                        "com.ecwid.",


                        //裁剪更多包

                        "io.swagger.",
                        "org.aspectj.", "org.joda", "javassist.",
                        "java.beans.",
                        "io.micrometer",
                        "org.dom4j",
                        "io.micrometer.",
                        "java.time.",
                        "antlr",
                        "org.aspectj.",
                        "java.text.",
                        "com.netflix.",
                        "ch.qos.",
                        "com.fasterxml",
                        "org.jboss.",
                        "java.security.",
                        "java.time.",
                        "org.bson.", "rx.",
                        "java.net.",
                        "java.nio.",
                        "org.hibernate.",
                        "java.sql.",
                        "org.bouncycastle.",
                        "java.nio.",
                        "java.io.",
                        "com.google.",

                        "lombok.",

                        "net.bytebuddy.",

                        "java.util.", "java.lang.",

                        "jdk.",
                        "sun.",

                        "com.oracle.net.",
                        "com.oracle.nio.",
                        "com.oracle.security.",
                        "com.oracle.util.",
                        "com.oracle.webservices.",
                        "com.oracle.xmlns.",

                        "com.sun.accessibility.",
                        "com.sun.activation.",
                        "com.sun.awt.",
                        "com.sun.beans.",
                        "com.sun.corba.",
                        "com.sun.crypto.provider.",
                        "com.sun.demo.",
                        "com.sun.image.",
                        "com.sun.imageio.",
                        "com.sun.istack.",
                        "com.sun.java.",
                        "com.sun.java_cup.",
                        "com.sun.jdi.",
                        "com.sun.jmx.",
                        "com.sun.jndi.",
                        "com.sun.management.",
                        "com.sun.media.",
                        "com.sun.naming.",
                        "com.sun.net.",
                        "com.sun.nio.",
                        "com.sun.org.",
                        "com.sun.proxy.",
                        "com.sun.rmi.",
                        "com.sun.rowset.",
                        "com.sun.security.",
                        "com.sun.source.",
                        "com.sun.swing.",
                        "com.sun.tools.",
                        "com.sun.tracing.",
                        "com.sun.xml.",

                        "org.ietf.jgss.",

                        "org.jcp.xml.",
                        "org.omg.CORBA.",
                        "org.omg.CORBA_2_3.",
                        "org.omg.CosNaming.",
                        "org.omg.Dynamic.",
                        "org.omg.DynamicAny.",
                        "org.omg.IOP.",
                        "org.omg.Messaging.",
                        "org.omg.PortableInterceptor.",
                        "org.omg.PortableServer.",
                        "org.omg.SendingContext.",
                        "org.omg.stub.",

                        "org.w3c.dom.",


                        "org.xml.sax.",

                        "com.oracle.graal.",
                        "com.oracle.graalvm.",
                        "com.oracle.truffle.",
                        "org.graalvm.",
                        "jrockit.",
                        "oracle.jrockit.",

                        "com.ibm.admincache.",
                        "com.ibm.cds.",
                        "com.ibm.Compiler.Internal.",
                        "com.ibm.crypto.",
                        "com.ibm.cuda.",
                        "com.ibm.dataaccess.",
                        "com.ibm.dtfj.",
                        "com.ibm.gpu.",
                        "com.ibm.j9ddr.",
                        "com.ibm.java.diagnostics.utils.",
                        "com.ibm.java.lang.management.internal.",
                        "com.ibm.jit.",
                        "com.ibm.jvm.",
                        "com.ibm.jsse2.",
                        "com.ibm.lang.management.",
                        "com.ibm.le.conditionhandling.",
                        "com.ibm.misc.",
                        "com.ibm.net.ssl.www2.protocol.https.",
                        "com.ibm.nio.ch.",
                        "com.ibm.oti.",
                        "com.ibm.security.auth.",
                        "com.ibm.security.bootstrap.",
                        "com.ibm.security.capi.",
                        "com.ibm.security.cert.",
                        "com.ibm.security.certclient.",
                        "com.ibm.security.cmp.",
                        "com.ibm.security.cmputil.",
                        "com.ibm.security.cmskeystore.",
                        "com.ibm.security.crmf.",
                        "com.ibm.security.ec.",
                        "com.ibm.security.jgss.",
                        "com.ibm.security.keystoreski.",
                        "com.ibm.security.keystoreutil.",
                        "com.ibm.security.krb5.",
                        "com.ibm.security.ntlm.",
                        "com.ibm.security.pkcs1.",
                        "com.ibm.security.pkcs10.",
                        "com.ibm.security.pkcs12.",
                        "com.ibm.security.pkcs7.",
                        "com.ibm.security.pkcs8.",
                        "com.ibm.security.pkcs9.",
                        "com.ibm.security.pkcsutil.",
                        "com.ibm.security.rfc5915.",
                        "com.ibm.security.sasl.",
                        "com.ibm.security.sequence.",
                        "com.ibm.security.smime.",
                        "com.ibm.security.tools.",
                        "com.ibm.security.util.",
                        "com.ibm.security.validator.",
                        "com.ibm.security.x509.",
                        "com.ibm.sharedclasses.spi.",
                        "com.ibm.tenant.",
                        "com.ibm.security.pkcs5.",
                        "com.ibm.tools.attach.",
                        "com.ibm.virtualization.management.",
                        "com.ibm.xml.crypto.",
                        "com.ibm.xml.enc.",
                        "com.ibm.xml.xlxp.api.stax.",
                        "com.ibm.xml.xlxp.api.util.",
                        "com.ibm.xtq.",
                        "openj9.",
                        // Apache Software Foundation
                        "org.apache.harmony.",
                        // Apache
                        "org.apache.xerces.",
                        "org.apache.xpath.",
                        "netscape.javascript.",
                        // BEA
                        "bea.jmapi.",
                        "com.bea.jvm.",
                        "com.bea.jrockit.",
                        // SAP
                        "com.sap.jvm.",
                        "com.sap.print.",
                        "com.sap.vmc.",
                        // Hitachi
                        "com.hitachi.software.ejb.application.prf.",
                        "com.hitachi.software.javaee.util.prf.",
                        "JP.co.Hitachi.soft.jvm.",
                        // Other
                        "org.GNOME.Accessibility.",
                        "org.GNOME.Bonobo.",

                        //阿里巴巴
                        "com.alibaba.jvm.gc.",
                        "com.alibaba.jwarmup.",
                        "com.alibaba.management.",
                        "com.alibaba.rcm.",
                        "com.alibaba.rcm.internal.",
                        "com.alibaba.tenant.",

                        //APM探针
                        "com.compuware.apm.agent.",
                        "com.dynatrace.oneagent."
            )));


    /**
     * Fragments tested by isIgnorePlugin with indexOf, so each one may sit anywhere in the plugin
     * string, not only at its start. Short entries therefore reach far: "byte" also matches
     * "bytes-util", and "jsr" matches any string containing those three letters. Entries ending in
     * a hyphen need a hyphen right after the fragment, which keeps them from matching longer names
     * that merely share the prefix. Repeated literals count once in the set.
     */
    public final static Set<String> IGNORED_PLUGINS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                        "netty-codec", "netty-buffer", "spring-beans",

                        "spring-boot-starter-json", "spring-boot-starter-logging",
                        "spring-expression",
                        "spring-jcl",

                        "validation-api",
                        "jodd", "jboss", "jackson", "classmate",
                        "fastjson",
                        "commons-lang3", "snakeyaml", "annotations",
                        "api-decrypt",
                        "archaius-core",
                        "aspectjrt",
                        "aspectjweaver",
                        "bcpkix-jdk", "bcprov-jdk",
                        "bson",
                        "byte",
                        "commons-collection",
                        "consul-api",
                        "dom4j", "gson", "guava",
                        "happy-dns", "jandex", "jersey",
                        "jsr", "lombok", "lz4", "mapstruct", "netflix",
                        "spring-orm", "spring-oxm", "spring-plugin-metadata", "spring-security",
                        "spring-test", "spring-tx",
                        "springfox-swagger",

                        "tomcat-annotations", "zuul-core",
                        "snappy",


                        "spring-context", "spring-data-keyvalue",
                        "aliyun-sdk",

                        "apacheds-i18n", "apacheds-kerberos", "api-util",
                        "avro-",
                        "common-tools",
                        "commons-beanutils", "commons-compress", "commons-crypto",
                        "commons-digester", "commons-math", "commons-pool",
                        "consumer-util", "spring-boot-starter-data-jpa",
                        "ezmorph",
                        "geocalc-",
                        "groovy-",
                        "hbase-",
                        "i18n-",
                        "jopt-simple", "jsch",
                        "json-",
                        "libthrift",
                        "oval-",
                        "paranamer-",
                        "poi-",
                        "protobuf-java", "reflections",
                        "scala-",
                        "spring-batch-",
                        "spring-retry", "stax2-", "woodstox-core-asl",
                        "xml-apis",
                        "xmlenc-",
                        "xmlpull-",
                        "xpp3_min",
                        "xstream-",
                        "xz-",

                        "jdom-", "hamcrest-", "hanlp-", "javase-", "jaxb-", "jcl-", "jcommander-", "jline-"
                        , "mockito-", "objenesis-", "pagehelper-", "post-", "validation-", "jaxb-", "jcommander-",
                        "jsqlparser-", "mimepull-", "music-", "persistence-", "protobuf-", "schedulerX-"
            )));


    /**
     * Prefixes tested by isIgnoreClz. This set is kept apart from IGNORED_PACKAGES, so the two
     * predicates can give different answers for the same name. Several entries are broad: "org."
     * alone matches every class under the org root and "io." every class under io, with no
     * narrower entry needed. Entries that are not package prefixes, such as "META-" and "module-",
     * match resource-style names like "META-INF/MANIFEST.MF" or "module-info".
     */
    public final static Set<String> IGNORED_CLASSES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                        "org.",
                        "kafka.",
                        "io.",
                        "com.alibaba.dubbo.",
                        "com.alibaba.rocketmq.",
                        "com.baidu.",
                        "net.sourceforge",
                        "com.amazonaws.",
                        "com.alibaba.druid.",
                        "com.qiniu.",
                        "springfox.",
                        "okhttp3.",
                        "rx.",
                        "feign.",
                        "META-",
                        "com.mysql.",
                        "module-",
                        "scala.",
                        "ch.qos.",
                        "net.",
                        "com.rabbitmq."
            )));

    /**
     * Returns true when clzName starts with any IGNORED_CLASSES prefix, else false. Example:
     * "org.example.Foo" matches "org." and yields true, while "com.example.Foo" matches no entry
     * and yields false. Matching is case-sensitive. A null clzName throws NullPointerException at
     * the first startsWith call, because the set is never empty.
     */
    public static Boolean isIgnoreClz(String clzName) {
        // HashSet iteration order is unspecified, but the result does not depend on it, because
        // any single match decides the answer. Only the number of prefixes checked before
        // returning varies.
        for (String pkg : IGNORED_CLASSES) {
            if (clzName.startsWith(pkg)) {
                return true;
            }
        }
        // Reached only after every prefix has failed. This is also the result for an empty
        // clzName, since no entry is empty.
        return false;
    }

    /**
     * Same prefix loop as isIgnoreClz, but over IGNORED_PACKAGES. Example: "java.lang.String"
     * starts with "java.lang." and returns true, while "com.example.Foo" finds no entry and
     * returns false. The argument is expected to be a class name: a bare package string without
     * its trailing dot, such as "java.util", does not start with "java.util.". Null input throws
     * NullPointerException.
     */
    public static Boolean isIgnorePkg(String clzName) {
        for (String pkg : IGNORED_PACKAGES) {
            if (clzName.startsWith(pkg)) {
                return true;
            }
        }
        // Also the result for an empty clzName, since every entry has at least one character.
        return false;
    }

    /**
     * Returns true when pluginInfo contains any IGNORED_PLUGINS fragment at any position, else
     * false. Example: "lib/bytes-util.jar" contains "byte" and yields true, while "lib/demo.jar"
     * contains no fragment and yields false. Matching is case-sensitive, and a null pluginInfo
     * throws NullPointerException.
     */
    public static Boolean isIgnorePlugin(String pluginInfo) {
        for (String pluginName : IGNORED_PLUGINS) {
            // indexOf returns -1 only when the fragment is absent, so any position, including 0,
            // counts as a hit. The test is equivalent to contains.
            if (pluginInfo.indexOf(pluginName) != -1) {
                return true;
            }
        }
        // Returned when no fragment occurs, for example for an empty pluginInfo, since every
        // fragment is non-empty.
        return false;
    }

}
