/*
 * Stand-in for the object-storage client builder (not fetched here). The storage service is not
 * reached: the client it builds stores each object as the file <bucket>/<key> under the folder
 * ~/pts_oss, and ignores the endpoint and the credentials.
 */
package com.aliyun.oss;

import com.aliyun.oss.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class OSSClientBuilder {

    private static final String STORAGE_PATH = System.getProperty("user.home") + File.separator + "pts_oss";

    public OSS build(String endpoint, String accessKeyId, String secretAccessKey, String securityToken) {
        return new OSS() {
            @Override
            public void putObject(PutObjectRequest request) {
                File target = new File(STORAGE_PATH + File.separator + request.getBucketName(), request.getKey());
                try {
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.copy(request.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void shutdown() {
            }
        };
    }
}
