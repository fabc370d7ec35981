/*
 * Finds every package_file.txt under the given path, zips each one beside itself and uploads the
 * zip, either straight to the server or to object storage. For the storage path, the returned
 * object keys are collected and reported in one callback at the end. A failure on one file prints
 * a message and moves on to the next. The local zip is deleted after each upload attempt.
 */
package com.alibaba.pts.scan.upload;

import com.alibaba.pts.scan.model.StorageType;
import com.alibaba.pts.scan.util.FileUtil;
import com.alibaba.pts.scan.util.HttpUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class UploadFileUtil {


    /**
     * 上传 扫描jar包信息 到api服务
     */
    public static void uploadFiles(String path, String licenseKey, String uploadType) {
        // Computed once, so every object uploaded in this run gets the same yyyyMMddHHmmss suffix.
        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Collection<File> txtFiles = FileUtils.listFiles(new File(path), new String[] {"txt"}, true);
        List<String> fileUrls = new ArrayList<>();
        int i = 0;
        for (File txtFile : txtFiles) {
            // Counts every .txt file found, not only matching ones, so the suffixes can skip
            // numbers; for example, parent "app" with i=3 gives app3.zip locally and
            // app3_<timestamp>.zip remotely.
            i++;
            String ossObjectId; //在文件服务器上保存文件ID
            //只上传包列表
            if (FileUtil.FILE_JAR_LIST.equals(txtFile.getName())) {
                File zipFile = null;
                try {
                    zipFile = FileUtil.zipFile(txtFile.getParent(), txtFile, txtFile.getParentFile().getName() + i);
                    StringBuilder sb = new StringBuilder();
                    sb.append(txtFile.getParentFile().getName() + i).append("_").append(dateStr).append(".zip");
                    if (StorageType.LOCAL.getVal().equals(uploadType)) {
                        HttpUtils.uploadFile(HttpUtils.PRIVATE_UPLOAD_URL, licenseKey, zipFile);
                        System.out.println("上传完成 " + txtFile.getParentFile().getName() + " .");
                        zipFile.delete();
                    } else {
                        ossObjectId = OssConnection.uploadFileToOss(zipFile, sb.toString(), licenseKey);
                        System.out.println("上传完成 " + txtFile.getParentFile().getName() + " .");
                        zipFile.delete();
                        // Null means the STS check failed, so only keys that were actually
                        // uploaded reach the callback.
                        if (ossObjectId != null) {
                            fileUrls.add(ossObjectId);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("上传失败 " + txtFile.getPath());
                    e.printStackTrace();
                    // Still null if zipping itself threw, so there is nothing to remove.
                    if (zipFile != null) {
                        zipFile.delete();
                    }
                }
            }
        }
        // Runs even when fileUrls is empty.
        if (!StorageType.LOCAL.getVal().equals(uploadType)) {
            HttpUtils.callback(fileUrls, licenseKey);
        }
    }
}
