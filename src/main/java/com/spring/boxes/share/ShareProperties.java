package com.spring.boxes.share;

import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 小程序配置，如 spring.boxes.share.type.WECHAT.app-id
 */
@Data
@ConfigurationProperties(prefix = "spring.boxes.share")
public class ShareProperties {

    /**
     * 各小程序来源的key信息
     */
    private Map<ShareSource, ShareKey> type;

}
