/*
 * Holds one process-wide Caffeine cache with String keys and Object values, where each entry
 * expires 30 minutes after it is written. Callers reach it only through getCache, and the private
 * constructor blocks instantiation.
 */
package com.taldenex.pangu.dev.sdk.utils;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheUtil
 */
public class CacheUtil {
    private static final Logger log = LoggerFactory.getLogger(CacheUtil.class);

    private CacheUtil() {
    }

    private static final long EXPIRED_MINUTES = 30L;

    // 缓存项写入后30分钟过期
    private static final Cache<String, Object> CACHE = Caffeine.newBuilder()
            .expireAfterWrite(EXPIRED_MINUTES, TimeUnit.MINUTES)
            .build();

    /**
     * get cache instance
     *
     * @return Cache<String, Object>
     */
    public static Cache<String, Object> getCache() {
        // Returns the same shared instance on every call, so all callers see each other's entries.
        return CACHE;
    }
}
