/*
 * A mutable bean for one scan-result record: its path, md5, length, type, content, Maven meta and
 * imported classes. JarScannerTest reads these records back as JSON lines whose keys match these
 * field names, such as "path", "type", "content", "meta" and "importedClasses".
 */
package com.alibaba.pts.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描结果中的一条记录：jar 包本身、内嵌的 jar、properties 或 yaml 文件
 */
public class AppPackageFileEntity {

    private String path;

    private String md5;

    private long length;

    private String type;

    private String content;

    private MetaVO meta;

    /**
     * Starts empty and has no setter, so callers add to the list returned by getImportedClasses. A
     * record with no imports keeps an empty list, not null.
     */
    private List<ImportedClassVO> importedClasses = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MetaVO getMeta() {
        return meta;
    }

    public void setMeta(MetaVO meta) {
        this.meta = meta;
    }

    public List<ImportedClassVO> getImportedClasses() {
        return importedClasses;
    }
}
