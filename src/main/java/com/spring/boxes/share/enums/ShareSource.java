/*
 * Lists the supported mini-program platforms, each with a numeric code and a display label, and
 * looks them up by name or by code.
 */
package com.spring.boxes.share.enums;

import java.util.Arrays;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public enum ShareSource {
    DOUYIN(1, "抖音"),
    ALIPAY(2, "支付宝"),
    BAIDU(3, "百度"),
    WECHAT(4, "微信"),
    ;

    @Getter
    private final int value;
    @Getter
    private final String label;

    public static ShareSource nameGet(String name) {
        // Trims and upper-cases the input, so null becomes empty and matches nothing while "
        // wechat " resolves to WECHAT; returns null when no constant matches.
        return Arrays.stream(values()).filter(e -> StringUtils.trimToEmpty(name).toUpperCase().equals(e.name())).findFirst().orElse(null);
    }

    /**
     * Returns null for an unknown code such as 0.
     */
    public static ShareSource valueGet(int value) {
        return Arrays.stream(values()).filter(e -> e.getValue() == value).findFirst().orElse(null);
    }

    ShareSource(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
