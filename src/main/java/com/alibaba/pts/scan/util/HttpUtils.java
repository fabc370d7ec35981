/*
 * Sends the scanner's HTTP calls with OkHttp: fetching the STS credentials, reporting uploaded
 * object keys, and uploading a file. Each call builds its own client and sends the license key in
 * the x-pts-licenseKey header. All endpoints share one base URL. callback and uploadFile treat a
 * result as success only when the HTTP status is 200 and the JSON "code" is "200", and they report
 * failures by printing rather than throwing.
 */
package com.alibaba.pts.scan.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 发送 STS 获取、结果上报和文件上传的 HTTP 请求
 **/
public class HttpUtils {

    // 服务地址，可用 -Dpts.server 指定
    private static final String SERVER_URL = System.getProperty("pts.server", "https://pts-holo.aliyuncs.com");

    /**
     * Resolved once at class load, so changing pts.server later has no effect.
     */
    private static final String STS_TOKEN_URL = SERVER_URL + "/gw/api/v1/scanner/userFeatures";

    private static final String CALLBACK_URL = SERVER_URL + "/gw/api/v1/scanner/uploadCallback";

    public static final String PRIVATE_UPLOAD_URL = SERVER_URL + "/gw/api/v1/scanner/upload";

    private static final String HEADER_PTS_LICENCE_KEY = "x-pts-licenseKey";

    private static OkHttpClient createHttpClient() {
        // Each client gets its own pool, and each method creates a new client, so connections are
        // not reused across calls.
        ConnectionPool connectionPool = new ConnectionPool(100, 5, TimeUnit.MINUTES);
        // OkHttp applies the read and write timeouts to each socket operation, not to the whole
        // transfer.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().connectionPool(connectionPool)
            .connectTimeout(1, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS);
        return httpClientBuilder.build();
    }

    public static String sendRequest(String licenseKey) throws IOException {

        OkHttpClient client = createHttpClient();

        Headers headers = new Headers.Builder().add(HEADER_PTS_LICENCE_KEY, licenseKey).build();

        Request request = new Request.Builder().headers(headers).url(STS_TOKEN_URL).build();

        // Network failures throw IOException to the caller; a non-200 response body is still
        // returned as text.
        Response response = client.newCall(request).execute();

        if (response != null && response.body() != null) {
            return response.body().string();
        }
        return null;
    }

    public static void callback(List<String> fileUris, String licenseKey) {
        OkHttpClient client = createHttpClient();
        Headers headers = new Headers.Builder().add(HEADER_PTS_LICENCE_KEY, licenseKey)
            .build();
        // The whole list travels as one form field holding a JSON array string, e.g.
        // ["ns/g/app3_x.zip"].
        FormBody body = new FormBody.Builder().add("fileUris", JSON.toJSONString(fileUris)).build();
        Request request = new Request.Builder().headers(headers).url(CALLBACK_URL).post(body).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.code() != 200) {
                System.out.println("结果上报失败，状态码 " + response.code() + ", 请重试");
                response.close();
                return;
            }
            String bodyText = response.body().string();
            JSONObject resp = JSON.parseObject(bodyText);
            // getString also turns a numeric 200 into "200", so both forms count as success.
            if (!"200".equals(resp.getString("code"))) {
                System.out.println(bodyText);
                System.out.println("结果上报失败，错误码 " + resp.getString("code") + ", 请重试");
                return;
            }
            System.out.println(bodyText);
        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller cannot tell whether the report
            // succeeded.
            System.out.println("结果上报失败");
            e.printStackTrace();
        }

    }

    public static void uploadFile(String url, String licenseKey, File file) throws IOException {
        //发送文件
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // Sent as the multipart field "file", with the local file name as its filename.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), fileBody).build();

        Headers headers = new Headers.Builder().add(HEADER_PTS_LICENCE_KEY, licenseKey).build();

        Request request = new Request.Builder().url(url).headers(headers).post(requestBody).build();

        OkHttpClient httpClient = createHttpClient();

        try {
            Response response = httpClient.newCall(request).execute();
            // Uses the same two-level status check and messages as callback.
            if (response.code() != 200) {
                System.out.println("结果上报失败，状态码 " + response.code() + ", 请重试");
                response.close();
                return;
            }
            String bodyText = response.body().string();
            JSONObject resp = JSON.parseObject(bodyText);
            if (!"200".equals(resp.getString("code"))) {
                System.out.println(bodyText);
                System.out.println("结果上报失败，错误码 " + resp.getString("code") + ", 请重试");
                return;
            }
            System.out.println(bodyText);
        } catch (Exception e) {
            System.out.println("结果上报失败");
            e.printStackTrace();
        }
    }

}
