/*
 * Has no setters or constructors, so its fields are filled only when a response is deserialized
 * into it. Any key missing from the response stays null. StsToken nests the three credential
 * strings under stsToken.
 */
package com.alibaba.pts.scan.upload;

/**
 * licenseKey 校验接口返回的 data：oss 临时凭证及上传目录
 */
public class StsConfig {

    private StsToken stsToken;

    private String namespace;

    private String groupId;

    public StsToken getStsToken() {
        return stsToken;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Static, so a deserializer can create it without an enclosing StsConfig instance.
     */
    public static class StsToken {

        private String accessKeyId;

        private String accessKeySecret;

        private String securityToken;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }
    }
}
