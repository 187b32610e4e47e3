/*
 * Creates a Douyin mini-program QR code. getAccessToken trades the app id and secret for a token.
 * getQrCode then posts a JSON body with the token, appname douyin, width 430 and the encoded page
 * path, and decodes the response body as an image. Errors from either call are logged and raised
 * as IllegalStateException.
 */
package com.spring.boxes.share.source;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.spring.boxes.share.ShareWith;
import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.beans.ShareKey;

import java.awt.image.BufferedImage;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ui.ModelMap;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class DyShare implements ShareWith {

    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        String access_token = getAccessToken(shareKey);
        String qrUrl = "https://developer.toutiao.com/api/apps/qrcode";
        StringBuilder path = new StringBuilder(shareData.getPage());
        path.append("?");
        // Requires non-null params; the substring below cuts off the trailing '&', or the bare '?'
        // when there are no params.
        shareData.getParams().forEach((k, v) -> path.append(k).append("=").append(v).append("&"));
        ModelMap modelMap = new ModelMap();
        modelMap.put("access_token", access_token);
        modelMap.put("width", 430);
        modelMap.put("appname", "douyin");
        // The whole path is URL-encoded before it is placed in the JSON: "pages/index?id=7"
        // becomes "pages%2Findex%3Fid%3D7".
        modelMap.put("path", URLEncoder.encode(path.toString().substring(0, path.length() - 1), "utf-8"));
        // Unlike BdShare, the fields go out as a JSON body, not as a form.
        HttpResponse execute = HttpUtil.createPost(qrUrl).body(JSON.toJSONString(modelMap), "application/json").execute();
        if (!execute.isOk()) {
            log.error("生成抖音二维码失败：" + execute.body());
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return ImageIO.read(execute.bodyStream());
    }

    /**
     * 获取accessToken
     * @param shareKey 密钥对象
     * @return accessToken
     */
    private String getAccessToken(ShareKey shareKey) {
        String ACCESS_TOKEN_URL = "https://developer.toutiao.com/api/apps/token";
        ModelMap modelMap = new ModelMap();
        modelMap.put("appid", shareKey.getAppId());
        modelMap.put("secret", shareKey.getSecretKey());
        modelMap.put("grant_type", "client_credential");
        String resp = HttpUtil.get(ACCESS_TOKEN_URL, modelMap);
        JSONObject respJson = JSON.parseObject(resp);
        // A missing or zero errcode counts as success; any other code logs errmsg and aborts
        // before a QR request is made.
        if (!isNullOrZero(respJson.getInteger("errcode"))) {
            log.error("获取抖音小程序二维码失败：" + respJson.getString("errmsg"));
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return respJson.getString("access_token");
    }

}
