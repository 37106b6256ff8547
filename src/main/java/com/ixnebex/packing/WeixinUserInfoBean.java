/*
 * Holds the nickname, headimgurl and unionid fields of a WeChat user-info reply, each read only
 * through a getter.
 */
package com.ixnebex.packing;

/**
 * 微信 sns/userinfo 接口返回
 */
public class WeixinUserInfoBean {
    private String nickname;
    private String headimgurl;
    private String unionid;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }
}
