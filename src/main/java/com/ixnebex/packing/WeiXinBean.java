/*
 * Holds the access_token and openid fields of a WeChat token reply, read only through getters.
 */
package com.ixnebex.packing;

/**
 * 微信 sns/oauth2/access_token 接口返回
 */
public class WeiXinBean {
    private String access_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
