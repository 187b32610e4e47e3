/*
 * Per-platform QR image contract; isNullOrZero lets token checks treat a missing or zero error
 * code as success.
 */
package com.spring.boxes.share;

import com.spring.boxes.share.beans.ShareData;

import java.awt.image.BufferedImage;

public interface ShareWith {

    BufferedImage getQrCode(ShareData shareData) throws Exception;

    default boolean isNullOrZero(Integer val) {
        return null == val || 0 == val;
    }

}
