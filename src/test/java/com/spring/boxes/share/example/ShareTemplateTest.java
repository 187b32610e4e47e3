/*
 * Checks how ShareTemplate picks a client per source: the auto-configured bean resolves enum
 * values and names written in several cases, an application's own ShareTemplate bean is kept, and
 * bad configuration or unknown sources raise IllegalArgumentException with one of two messages.
 * ShareSource's lookups by name and by value are checked as well.
 */
package com.spring.boxes.share.example;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.spring.boxes.share.ShareAutoConfiguration;
import com.spring.boxes.share.ShareProperties;
import com.spring.boxes.share.ShareTemplate;
import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;
import com.spring.boxes.share.source.AliShare;
import com.spring.boxes.share.source.BdShare;
import com.spring.boxes.share.source.DyShare;
import com.spring.boxes.share.source.WxShare;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

@SpringBootTest
class ShareTemplateTest {

    @Autowired
    private ShareTemplate shareTemplate;

    @Test
    void autoConfiguredTemplateResolvesEachConfiguredSource() {
        // "alipay", "Baidu" and "WECHAT" all resolve, so the name lookup ignores case.
        assertAll(
                () -> assertInstanceOf(DyShare.class, shareTemplate.getShareWith(ShareSource.DOUYIN)),
                () -> assertInstanceOf(AliShare.class, shareTemplate.getShareWith("alipay")),
                () -> assertInstanceOf(BdShare.class, shareTemplate.getShareWith("Baidu")),
                () -> assertInstanceOf(WxShare.class, shareTemplate.getShareWith("WECHAT")));
    }

    @Test
    void applicationsOwnTemplateIsKept() {
        ShareTemplate own = new ShareTemplate();
        // If the auto-configuration added a second ShareTemplate, getBean would fail with more
        // than one candidate, so assertSame also shows it stays out.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(ShareAutoConfiguration.class))
                .withBean(ShareTemplate.class, () -> own)
                .run(context -> assertSame(own, context.getBean(ShareTemplate.class)));
    }

    @Test
    void invalidConfigurationAndUnknownSourcesAreRejected() {
        ShareProperties wechatOnly = new ShareProperties();
        // Only WECHAT is configured, with an all-null key, so ALIPAY is unknown here even though
        // the enum has it.
        wechatOnly.setType(Map.of(ShareSource.WECHAT, new ShareKey()));
        // Traced: a template without properties, or with ShareProperties whose type is unset,
        // reports invalid configuration. The instance form says unknown for ALIPAY and "qq", while
        // the static form reports a blank name, "qq" and a null key all as invalid configuration.
        assertAll(
                () -> assertRejected("无效配置信息", () -> new ShareTemplate().getShareWith("WECHAT")),
                () -> assertRejected("无效配置信息", () -> new ShareTemplate(new ShareProperties()).getShareWith("WECHAT")),
                () -> assertRejected("未知小程序", () -> new ShareTemplate(wechatOnly).getShareWith(ShareSource.ALIPAY)),
                () -> assertRejected("未知小程序", () -> shareTemplate.getShareWith("qq")),
                () -> assertRejected("无效配置信息", () -> ShareTemplate.getShareWith(" ", new ShareKey())),
                () -> assertRejected("无效配置信息", () -> ShareTemplate.getShareWith("qq", new ShareKey())),
                () -> assertRejected("无效配置信息", () -> ShareTemplate.getShareWith("WECHAT", null)));
    }

    @Test
    void shareSourceLookups() {
        // nameGet trims and ignores case, so " alipay " gives ALIPAY; a null name and the
        // unmatched value 9 give null instead of throwing.
        assertAll(
                () -> assertEquals(ShareSource.ALIPAY, ShareSource.nameGet(" alipay ")),
                () -> assertNull(ShareSource.nameGet(null)),
                () -> assertEquals(ShareSource.WECHAT, ShareSource.valueGet(4)),
                () -> assertNull(ShareSource.valueGet(9)));
    }

    private static void assertRejected(String message, Executable call) {
        // assertThrows also accepts subclasses of IllegalArgumentException, and the message must
        // match exactly.
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }
}
