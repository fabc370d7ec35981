/*
 * Stand-in for the object-storage client's OSS interface (not fetched here): the two calls this
 * scanner makes.
 */
package com.aliyun.oss;

import com.aliyun.oss.model.PutObjectRequest;

public interface OSS {

    void putObject(PutObjectRequest putObjectRequest);

    void shutdown();
}
