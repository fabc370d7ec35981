/*
 * The three coordinates are filled one setter at a time, and only groupId can be read back.
 * JarScannerTest expects them serialized as {"groupId","artifactId","version"}.
 */
package com.alibaba.pts.scan.model;

/**
 * jar 包的 maven 坐标，取自 pom.properties
 */
public class MetaVO {

    private String groupId;

    private String artifactId;

    private String version;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
