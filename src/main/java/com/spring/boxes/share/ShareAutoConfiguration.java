/*
 * Binds ShareProperties and exposes a ShareTemplate built from them as a bean, backing off when
 * the application already defines its own ShareTemplate.
 */
package com.spring.boxes.share;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@RequiredArgsConstructor
@Configuration
@EnableConfigurationProperties(ShareProperties.class)
public class ShareAutoConfiguration {
    private final ShareProperties shareProperties;

    @Bean
    @ConditionalOnMissingBean
    public ShareTemplate shareClient() {
        return new ShareTemplate(shareProperties);
    }
}
