/*
 * Creates a Baidu smart-program QR code in two HTTP steps. getAccessToken exchanges the app id and
 * secret for a token using client credentials. getQrCode then posts the token, a fixed width of
 * 430 and the page path with its query string as form fields, and decodes the returned body as an
 * image. Either failure is logged and raised as IllegalStateException.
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

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class BdShare implements ShareWith {

    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        String access_token = getAccessToken(shareKey);
        String qrUrl = "https://openapi.baidu.com/rest/2.0/smartapp/qrcode/getunlimited";
        StringBuilder path = new StringBuilder(shareData.getPage());
        path.append("?");
        // getParams must not be null. The loop leaves a trailing separator that the substring
        // removes: page "pages/index" with {id=7} gives "pages/index?id=7&" and then
        // "pages/index?id=7"; with no params, "pages/index?" becomes "pages/index".
        shareData.getParams().forEach((k, v) -> path.append(k).append("=").append(v).append("&"));
        ModelMap modelMap = new ModelMap();
        modelMap.put("access_token", access_token);
        modelMap.put("width", 430);
        modelMap.put("path", path.toString().substring(0, path.length() - 1));
        HttpResponse execute = HttpUtil.createPost(qrUrl).form(modelMap).execute();
        if (!execute.isOk()) {
            log.error("生成百度二维码失败：" + execute.body());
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
        String ACCESS_TOKEN_URL = "https://openapi.baidu.com/oauth/2.0/token";
        ModelMap modelMap = new ModelMap();
        modelMap.put("client_id", shareKey.getAppId());
        modelMap.put("client_secret", shareKey.getSecretKey());
        modelMap.put("grant_type", "client_credentials");
        modelMap.put("scope", "smartapp_snsapi_base");
        String resp = HttpUtil.get(ACCESS_TOKEN_URL, modelMap);
        JSONObject respJson = JSON.parseObject(resp);
        // Spring's isEmpty is true only for null here, so any error field in the token response,
        // whatever its number, aborts.
        if (!StringUtils.isEmpty(respJson.getInteger("error"))) {
            log.error("获取百度小程序二维码失败：" + respJson.getString("error_description"));
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return respJson.getString("access_token");
    }

}
