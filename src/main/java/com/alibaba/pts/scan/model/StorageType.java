package com.alibaba.pts.scan.model;

/**
 * 扫描结果的上传方式，对应 -Dupload 的取值；其他取值上传到 oss
 */
public enum StorageType {

    /**
     * 上传到 api 服务
     */
    LOCAL("local");

    private final String val;

    StorageType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
