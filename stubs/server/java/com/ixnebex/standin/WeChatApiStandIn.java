/*
 * Stand-in for the WeChat open API (api.weixin.qq.com):
 * GET /sns/oauth2/access_token issues an access token and an openid for a code, given the app id and
 * secret it was made with; GET /sns/userinfo answers nickname, headimgurl and unionid for a token it
 * issued, with that token's openid. Anything else gets WeChat's error JSON.
 */
package com.ixnebex.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatApiStandIn extends StandInServer {

    private final String appId;
    private final String secret;
    /** access token → the code it was issued for */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    public WeChatApiStandIn(String appId, String secret) throws IOException {
        super("api.weixin.qq.com");
        this.appId = appId;
        this.secret = secret;
    }

    public static String openidFor(String code) {
        return "openid-" + code;
    }

    public static String unionidFor(String openid) {
        return "union-" + openid;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/sns/oauth2/access_token")) {
            String code = q.getOrDefault("code", "");
            if (!appId.equals(q.get("appid")) || !secret.equals(q.get("secret"))) {
                sendJson(exchange, "{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}");
            } else if (code.isEmpty() || !"authorization_code".equals(q.get("grant_type"))) {
                sendJson(exchange, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, code);
                sendJson(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\""
                        + openidFor(code) + "\",\"scope\":\"snsapi_userinfo\"}");
            }
        } else if (path.equals("/sns/userinfo")) {
            String code = tokens.get(q.getOrDefault("access_token", ""));
            if (code == null || !openidFor(code).equals(q.get("openid"))) {
                sendJson(exchange, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
            } else {
                String openid = openidFor(code);
                sendJson(exchange, "{\"openid\":\"" + openid + "\",\"nickname\":\"user " + code
                        + "\",\"headimgurl\":\"https://h5.app.example/avatar/" + code + ".png\",\"unionid\":\""
                        + unionidFor(openid) + "\"}");
            }
        } else {
            sendJson(exchange, "{\"errcode\":40066,\"errmsg\":\"invalid url\"}");
        }
    }
}
