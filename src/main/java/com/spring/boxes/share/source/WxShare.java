/*
 * Creates a WeChat mini-program code. getAccessToken trades the app id and secret for a token,
 * which is passed in the URL query. getQrCode posts JSON with the page, a width of 60, a black
 * line colour and the parameter values as scene. Responses that are not HTTP OK or that do not
 * decode to an image are logged and raised as IllegalStateException.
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
import org.springframework.util.CollectionUtils;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class WxShare implements ShareWith {
    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        String access_token = getAccessToken(shareKey);
        // Here the token travels in the URL rather than in the body.
        String qrUrl = "https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token=" + access_token;
        ModelMap modelMap = new ModelMap();

        //设置小程序路径参数
        if(!CollectionUtils.isEmpty(shareData.getParams())) {
            StringBuilder params = new StringBuilder();
            // Values only, comma-joined in iteration order: {id=7, from=home} gives scene
            // "7,home"; with no params, scene is left out.
            shareData.getParams().forEach((k, v) -> params.append(",").append(v));
            modelMap.put("scene", params.toString().substring(1));
        }
        modelMap.put("width", 60);
        modelMap.put("page", shareData.getPage());
        ModelMap color = new ModelMap();
        color.put("r", 0);
        color.put("g", 0);
        color.put("b", 0);
        // line_color is serialised as the nested object {"r":0,"g":0,"b":0}.
        modelMap.put("line_color", color);
        HttpResponse execute = HttpUtil.createPost(qrUrl).body(JSON.toJSONString(modelMap)).execute();
        if (!execute.isOk()) {
            log.error("生成微信二维码失败：" + execute.body());
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        BufferedImage bufferedImage = ImageIO.read(execute.bodyStream());
        // ImageIO.read returns null rather than throwing when the body is not a decodable image,
        // so that case is rejected like an HTTP failure, logging the body text.
        if(bufferedImage == null) {
            log.error("生成微信二维码失败：" + execute.body());
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return bufferedImage;
    }

    /**
     * 获取accessToken
     * @param shareKey 密钥对象
     * @return accessToken
     */
    private String getAccessToken(ShareKey shareKey) {
        String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token";
        ModelMap modelMap = new ModelMap();
        modelMap.put("appid", shareKey.getAppId());
        modelMap.put("secret", shareKey.getSecretKey());
        modelMap.put("grant_type", "client_credential");
        String resp = HttpUtil.get(ACCESS_TOKEN_URL, modelMap);
        JSONObject respJson = JSON.parseObject(resp);
        // A missing or zero errcode counts as success.
        if (!isNullOrZero(respJson.getInteger("errcode"))) {
            log.error("获取微信小程序二维码失败：" + respJson.getString("errmsg"));
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return respJson.getString("access_token");
    }

}
