/*
 * Validates the command-line arguments in a fixed order: the argument count, then whether the scan
 * path exists, then the license key. The key is checked by sending a request with it and requiring
 * a "data" object that holds "stsToken". It stores the scan path in FileUtil.scanDir as a side
 * effect and prints the usage text after any failure.
 */
package com.alibaba.pts.scan.command.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.pts.scan.util.FileUtil;
import com.alibaba.pts.scan.util.HttpUtils;

import java.io.File;
import java.io.IOException;

public class CheckUtils {

    /**
     * 校验命令行参数：扫描路径和 LicenseKey
     */
    public static Boolean commonCheck(String[] args) throws IOException {
        if (args.length < 2) {
            usage();
            return false;
        }
        // Assigned before the existence check, so scanDir holds args[0] even when validation
        // fails.
        FileUtil.scanDir = args[0];
        Boolean isExists = checkScanDir(FileUtil.scanDir);
        if (!isExists) {
            System.out.println("ERROR: 待扫描的目录不存在");
            System.out.println();
            usage();
            return false;
        }

        // 校验 LicenseKey
        Boolean licenseKeyCheck = checkLicenseKey(args);
        if (!licenseKeyCheck) {
            System.out.println("ERROR: LicenseKey无效，请参考文档");
            System.out.println();
            usage();
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the response parses and contains data.stsToken. Any exception from
     * the request or parsing, a missing data object or a missing token gives false. The final
     * return is reached only with fewer than two arguments.
     */
    private static Boolean checkLicenseKey(String[] args) throws IOException {
        // default
        Boolean check = false;

        if (args.length > 1) {
            String licenseKey = args[1];
            try {
                 String jsonResult = HttpUtils.sendRequest(licenseKey);
                 JSONObject data = JSON.parseObject(jsonResult).getJSONObject("data");
                 if (data == null) {
                     return false;
                 }
                 if (data.getString("stsToken") == null) {
                     return false;
                 }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        return check;
    }

    /**
     * Accepts any non-empty path that exists, file or directory; JarDissector later swaps a file
     * path for its parent directory.
     */
    private static Boolean checkScanDir(String path) {
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private static void usage() {

        System.out.println("命令格式：");
        System.out.println("java -jar pts-scanner.jar [扫描路径] [LicenseKey]");
        System.out.println("详细用法：https://pts.console.aliyun.com/holo?#/doc/app/dependency");
    }
}
