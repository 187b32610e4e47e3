/*
 * Drives the autowired ShareTemplate against the local platform server from PlatformStub and
 * decodes each returned image with ZXing, so each assertion checks the exact text that server
 * encoded from what the source sent. A second test feeds in wrong secrets, an over-long WeChat
 * scene and an Alipay key the gateway does not know, and expects each one to surface as the same
 * IllegalStateException message.
 */
package com.spring.boxes.share.example;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.spring.boxes.share.ShareProperties;
import com.spring.boxes.share.ShareTemplate;
import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import platform.PlatformStub;

/**
 * Each source's QR code request against the stand-in in stubs/, reached through the JVM's proxy
 * and trust store settings.
 */
@SpringBootTest
class ShareQrCodeTest {

    @Autowired
    private ShareTemplate shareTemplate;

    @Autowired
    private ShareProperties shareProperties;

    @BeforeAll
    static void startPlatformStandIn() throws Exception {
        System.setProperty("https.proxyHost", "localhost");
        // Port 0 lets start pick a free port, and the proxy port it returns becomes
        // https.proxyPort.
        System.setProperty("https.proxyPort", String.valueOf(PlatformStub.start(0)));
        // The same PKCS12 file holds the server's key and self-signed certificate, so trusting it
        // lets TLS handshakes with that server succeed.
        System.setProperty("javax.net.ssl.trustStore", "stubs/platform.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Test
    void qrCodesDecodeToWhatEachSourceSends() {
        // TreeMap fixes the order a, b, so the expected 1,2 does not depend on the unspecified
        // iteration order of Map.of.
        Map<String, String> params = new TreeMap<>(Map.of("a", "1", "b", "2"));
        // WeChat and Alipay come back as the page with the values joined by commas under scene or
        // query_param, while Douyin and Baidu keep name=value pairs.
        assertAll(
                () -> assertEquals("pages/a?scene=1,2", qrText(ShareSource.WECHAT, new ShareData("pages/a", params))),
                () -> assertEquals("pages/a?id=1", qrText(ShareSource.DOUYIN, new ShareData("pages/a", Map.of("id", "1")))),
                () -> assertEquals("pages/a?id=1", qrText(ShareSource.BAIDU, new ShareData("pages/a", Map.of("id", "1")))),
                () -> assertEquals("pages/a?query_param=1,2", qrText(ShareSource.ALIPAY, new ShareData("pages/a", params))));
    }

    @Test
    void refusedRequestsGivePlatformMaintenance() throws Exception {
        ShareData data = new ShareData("pages/a", Map.of("id", "1"));
        ShareKey alipay = shareProperties.getType().get(ShareSource.ALIPAY);
        // A fresh 2048-bit RSA key, sent as the Base64 of its PKCS#8 encoding, is well formed but
        // unknown to the gateway, so the Alipay call fails at the signature check.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String unknownKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        assertAll(
                () -> assertMaintenance(() -> ShareTemplate.getShareWith("WECHAT", wrongSecret(ShareSource.WECHAT)).getQrCode(data)),
                () -> assertMaintenance(() -> ShareTemplate.getShareWith("DOUYIN", wrongSecret(ShareSource.DOUYIN)).getQrCode(data)),
                () -> assertMaintenance(() -> ShareTemplate.getShareWith("BAIDU", wrongSecret(ShareSource.BAIDU)).getQrCode(data)),
                // a scene longer than 32 characters is answered with 200 and a JSON error, not an image
                () -> assertMaintenance(() -> shareTemplate.getQrCode(ShareSource.WECHAT, new ShareData("pages/a", Map.of("id", "x".repeat(33))))),
                () -> assertMaintenance(() -> ShareTemplate.getShareWith("ALIPAY",
                        new ShareKey(alipay.getAppId(), unknownKey, alipay.getPublicKey())).getQrCode(data)));
    }

    /**
     * Keeps the configured appId so the token request fails on the secret alone, since
     * PlatformStub's token check compares only id and secret.
     */
    private ShareKey wrongSecret(ShareSource source) {
        return new ShareKey(shareProperties.getType().get(source).getAppId(), "wrong", null);
    }

    /**
     * MultiFormatReader throws NotFoundException when it finds no code, which fails the calling
     * assertion.
     */
    private String qrText(ShareSource source, ShareData data) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(shareTemplate.getQrCode(source, data))))).getText();
    }

    private static void assertMaintenance(Executable call) {
        assertEquals("小程序维护中，请稍后再试", assertThrows(IllegalStateException.class, call).getMessage());
    }
}
