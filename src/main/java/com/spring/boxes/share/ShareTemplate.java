/*
 * Resolves a mini-program platform to the ShareWith implementation that renders its QR codes.
 * Instance methods take the platform by enum or by name and find its ShareKey in the configured
 * ShareProperties type map. They hand the platform and key to the static factory, which maps the
 * platform onto DyShare, AliShare, BdShare or WxShare. getQrCode resolves the implementation this
 * way and delegates to it. The static overloads skip configuration and accept any ShareKey, and
 * nothing is cached, so each call builds a new implementation.
 */
package com.spring.boxes.share;

import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;
import com.spring.boxes.share.source.AliShare;
import com.spring.boxes.share.source.BdShare;
import com.spring.boxes.share.source.DyShare;
import com.spring.boxes.share.source.WxShare;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class ShareTemplate {

    /**
     * Null when built with the no-args constructor; every configuration-based lookup then throws
     * IllegalArgumentException.
     */
    private ShareProperties shareProperties;

    /**
     * 获取客户分享
     * @param source    小程序来源
     * @return  客户分享
     */
    public ShareWith getShareWith(ShareSource source) {
        return getShareWith(source.name());
    }

    /**
     * 获取二维码
     * @param source        小程序来源
     * @param shareData     分享信息
     * @return  二维码
     * @throws Exception    异常
     */
    public BufferedImage getQrCode(ShareSource source, ShareData shareData) throws Exception {
        return getQrCode(source.name(), shareData);
    }

    /**
     * 获取客户分享
     * @param shareSource   小程序来源
     * @param shareKey      小程序key信息
     * @return  客户分享
     */
    public static ShareWith getShareWith(ShareSource shareSource, ShareKey shareKey) {
        return getShareWith(shareSource.name(), shareKey);
    }

    /**
     * 获取客户分享
     * @param source    小程序来源
     * @return  客户分享
     */
    public ShareWith getShareWith(String source) {
        if(Objects.isNull(shareProperties) || MapUtils.isEmpty(shareProperties.getType())) {
            throw new IllegalArgumentException("无效配置信息");
        }
        // Matching is case-insensitive but not trimmed: with WECHAT configured, "wechat" matches
        // while " wechat" falls through to the unknown-platform error.
        for(Map.Entry<ShareSource, ShareKey> kv : shareProperties.getType().entrySet()) {
            if(source.equalsIgnoreCase(kv.getKey().name())) {
                // Passes the caller's string rather than the enum key, so the factory resolves it
                // again through ShareSource.nameGet.
                return getShareWith(source, kv.getValue());
            }
        }
        throw new IllegalArgumentException("未知小程序");
    }

    /**
     * 获取二维码
     * @param source        小程序来源
     * @param shareData     分享信息
     * @return  二维码
     * @throws Exception    异常
     */
    public BufferedImage getQrCode(String source, ShareData shareData) throws Exception {
        ShareWith shareWith = getShareWith(source);
        if(Objects.isNull(shareWith)) {
            throw new IllegalArgumentException("未知小程序");
        }
        return shareWith.getQrCode(shareData);
    }

    /**
     * 获取客户分享
     * @param source    小程序来源
     * @param shareKey  小程序信息
     * @return  客户分享
     */
    public static ShareWith getShareWith(String source, ShareKey shareKey) {
        // A blank source or a null key fails before any lookup, with the same message as a missing
        // configuration.
        if(Objects.isNull(shareKey) || StringUtils.isBlank(source)) {
            throw new IllegalArgumentException("无效配置信息");
        }
        ShareSource shareSource = ShareSource.nameGet(source);
        if(Objects.isNull(shareSource)) {
            throw new IllegalArgumentException("无效配置信息");
        }
        // Each enum constant has its own branch; a new constant without one reaches the final
        // unknown-platform throw.
        if(ShareSource.DOUYIN == shareSource) {
            return new DyShare(shareKey);
        }
        if(ShareSource.ALIPAY == shareSource) {
            return new AliShare(shareKey);
        }
        if(ShareSource.BAIDU == shareSource) {
            return new BdShare(shareKey);
        }
        if(ShareSource.WECHAT == shareSource) {
            return new WxShare(shareKey);
        }
        throw new IllegalArgumentException("未知小程序");
    }

}
