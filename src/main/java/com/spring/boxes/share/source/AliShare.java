/*
 * Creates an Alipay mini-program QR code through the Alipay open API and downloads the image it
 * points to. getQrCode builds a signed client from the ShareKey and sends the page with its
 * comma-joined parameter values. On success it fetches the returned QR URL over HTTP and decodes
 * it with ImageIO; a failed API call is logged and raised as IllegalStateException.
 */
package com.spring.boxes.share.source;

import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayOpenAppQrcodeCreateModel;
import com.alipay.api.request.AlipayOpenAppQrcodeCreateRequest;
import com.alipay.api.response.AlipayOpenAppQrcodeCreateResponse;
import com.spring.boxes.share.ShareWith;
import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.beans.ShareKey;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class AliShare implements ShareWith {

    /**
     * Supplies the app id, private key and Alipay public key; if it is null, getQrCode fails while
     * building the client.
     */
    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        AlipayClient alipayClient = toAlipayClient(shareKey);
        AlipayOpenAppQrcodeCreateRequest request = new AlipayOpenAppQrcodeCreateRequest();
        AlipayOpenAppQrcodeCreateModel model = new AlipayOpenAppQrcodeCreateModel();
        // 设置小程序路径
        model.setUrlParam(shareData.getPage());
        //设置小程序路径参数
        if(!CollectionUtils.isEmpty(shareData.getParams())) {
            StringBuilder params = new StringBuilder();
            // Only values are joined and keys are dropped, in the map's iteration order: {id=7,
            // from=home} gives ",7,home", and substring(1) strips the leading comma to leave
            // "7,home". The empty check guarantees there is a comma to strip.
            shareData.getParams().forEach((k, v) -> params.append(",").append(v));
            model.setQueryParam(params.toString().substring(1));
        }
        // 二维码描述，可用于说明二维码的用途、使用场景、预期效果等
        model.setDescribe("小程序二维码");
        request.setBizModel(model);
        AlipayOpenAppQrcodeCreateResponse response = alipayClient.execute(request);
        if (response.isSuccess()) {
            // try-with-resources closes the download stream once ImageIO has decoded it.
            try (InputStream inputStream = readFile(response.getQrCodeUrl())) {
                return ImageIO.read(inputStream);
            }
        }
        log.error("生成支付宝二维码失败：" + response.getMsg() + "," + response.getSubMsg());
        throw new IllegalStateException("小程序维护中，请稍后再试");
    }

    /**
     * 读取文件路径
     * @param fileUrl   文件地址
     * @return  文件流
     */
    private InputStream readFile(String fileUrl) throws Exception {
        URL url = new URL(fileUrl);
        HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
        // Connecting and reading each give up after 6 seconds, which surfaces as an IOException
        // from getResponseCode or the read.
        urlCon.setConnectTimeout(6000);
        urlCon.setReadTimeout(6000);
        int code = urlCon.getResponseCode();
        // Any status other than 200 throws a plain Exception, which getQrCode passes on to its
        // caller unchanged.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("文件读取失败");
        }
        return urlCon.getInputStream();
    }

    /**
     * 构建AlipayClient
     * @param shareKey  证书信息
     * @return  AlipayClient
     */
    private AlipayClient toAlipayClient(ShareKey shareKey) {
        String appId = shareKey.getAppId();
        String privateKey = shareKey.getSecretKey();
        String publicKey = shareKey.getPublicKey();
        // A new client is built per call with the production gateway, JSON format, UTF-8 and RSA2
        // signatures; the secret key signs requests and the public key verifies Alipay's
        // responses.
        return new DefaultAlipayClient("https://openapi.alipay.com/gateway.do",
                appId, privateKey, "json", "utf-8",
                publicKey, "RSA2");
    }

}
