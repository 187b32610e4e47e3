package com.spring.boxes.share.beans;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分享信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShareData {

    /**
     * 小程序页面
     */
    private String page;

    /**
     * 小程序页面参数
     */
    private Map<String, String> params;

}
