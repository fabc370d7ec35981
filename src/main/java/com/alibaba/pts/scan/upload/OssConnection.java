package com.alibaba.pts.scan.upload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.pts.scan.util.HttpUtils;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;

/**
 * oss上传
 **/
public class OssConnection {

    private static final String BUCKET_NAME = "amazon-holo-data";

    /**
     * 上传文件到阿里云oss
     *
     * @param file        上传文件对象
     * @param fileName    文件上传的oss名字
     * @param licenseKey  上传密钥
     * @return 返回 oss bucket 下文件的名字
     */
    public static String uploadFileToOss(File file, String fileName, String licenseKey) throws IOException {

        // get sts token
        String jsonResult = HttpUtils.sendRequest(licenseKey);
        // The STS credentials sit under "data". A missing object or missing stsToken is treated as
        // a rejected licenseKey, and null is returned instead of throwing.
        JSONObject data = JSON.parseObject(jsonResult).getJSONObject("data");
        if (data == null || data.getString("stsToken") == null) {
            System.out.println("上传秘钥验证失败,请检查licenseKey是否正确");
            return null;
        }

        StsConfig stsConfig = JSON.parseObject(data.toJSONString(), StsConfig.class);

        // A fresh client is built per upload from the temporary STS credentials and shut down once
        // the put returns or throws.
        OSS ossClient = new OSSClientBuilder().build("https://oss-accelerate.aliyuncs.com", stsConfig.getStsToken().getAccessKeyId(),
            stsConfig.getStsToken().getAccessKeySecret(), stsConfig.getStsToken().getSecurityToken());

        // The stored key is prefixed with namespace and groupId, e.g. "ns/g1/app1_x.zip". The
        // caller gets this full key back, not the bare name.
        fileName = stsConfig.getNamespace() + "/" + stsConfig.getGroupId() + "/" + fileName;
        PutObjectRequest putObjectRequest = new PutObjectRequest(BUCKET_NAME, fileName, file);

        try {
            ossClient.putObject(putObjectRequest);
        } finally {
            // 关闭client
            ossClient.shutdown();
        }
        return fileName;
    }

}
