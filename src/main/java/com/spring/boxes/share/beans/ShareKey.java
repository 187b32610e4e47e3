/*
 * One source's credentials, bound from configuration as a value of the per-source map in
 * ShareProperties.
 */
package com.spring.boxes.share.beans;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 小程序key信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShareKey {

    private String appId;

    /**
     * 小程序密钥，支付宝为应用私钥
     */
    private String secretKey;

    /**
     * 支付宝公钥
     */
    private String publicKey;

}
