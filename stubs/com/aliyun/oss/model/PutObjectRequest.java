/*
 * Stand-in for the object-storage client's PutObjectRequest (not fetched here): a bucket, a key
 * and the file to store.
 */
package com.aliyun.oss.model;

import java.io.File;

public class PutObjectRequest {

    private final String bucketName;

    private final String key;

    private final File file;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }
}
