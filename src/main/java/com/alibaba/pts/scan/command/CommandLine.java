/*
 * Runs the scan from the command line. CheckUtils first validates the scan path and license key
 * and stores the path in FileUtil.scanDir, which JarScanner reads. Then it clears the output
 * directory, scans, lists the result files, and uploads them only after the user answers Y on
 * standard input.
 */
package com.alibaba.pts.scan.command;

import com.alibaba.pts.scan.JarScanner;
import com.alibaba.pts.scan.command.utils.CheckUtils;
import com.alibaba.pts.scan.upload.UploadFileUtil;
import com.alibaba.pts.scan.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;

public class CommandLine {

    private static String uploadType;

    public static void execute(String[] args) throws IOException {

        System.setProperty("pts.output", FileUtil.OUTPUT_PATH);

        Boolean check = CheckUtils.commonCheck(args);
        if (!check) {
            return;
        }

        System.out.println("扫描结果输出目录： " + FileUtil.OUTPUT_PATH);
        // Clearing the whole directory first means that the listing and the upload hold only this
        // run's results.
        FileUtils.deleteDirectory(new File(FileUtil.OUTPUT_PATH));
        System.out.println("扫描结果输出目录已清理");
        int num = JarScanner.scanStart(new File(FileUtil.scanDir));
        if (num == 0) {
            System.out.println("当前目录中没有可以扫描的文件，请确认后再执行");
            return;
        }
        System.out.println("扫描结果文件清单：");
        showOutputList(FileUtil.showOutputPaths);
        System.out.println("准备上传扫描结果...");
        System.out.print("是否确认上传扫描结果(Y/N):");
        // The upload mode comes from the "upload" system property and is passed on as is, null
        // included.
        uploadType = System.getProperty("upload");
        Scanner scanner = new Scanner(System.in);
        String input = scanner.nextLine();
        // commonCheck has already required at least two arguments, so index 1 exists here.
        String licenseKey = args[1];
        // Only "y" or "Y" uploads; any other answer, empty included, cancels.
        if ("y".equalsIgnoreCase(input)) {
            UploadFileUtil.uploadFiles(FileUtil.OUTPUT_PATH, licenseKey, uploadType);
            System.out.println("扫描结果上传结束.");

        } else {
            System.out.println("已取消上传");
        }
    }

    private static void showOutputList(List<String> showOutputPaths) {
        for (String path : showOutputPaths) {
            System.out.println("- " + path);
        }
    }

    public static void main(String[] args) throws IOException {
        execute(args);
        // Exits with status 0 even when execute returned early because a check failed.
        System.exit(0);
    }
}
