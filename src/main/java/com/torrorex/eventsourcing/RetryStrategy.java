/*
 * Flat retry policy: every retry waits the same ttl until the count passes maxRetryCount.
 */
package com.torrorex.eventsourcing;

/**
 * 重试策略：最多重试 maxRetryCount 次，每次间隔 ttl 毫秒
 */
public class RetryStrategy {

    /**
     * 默认重试10次，每次间隔10秒
     */
    public static final RetryStrategy DEFAULT = new RetryStrategy(10, 10000);

    private final int maxRetryCount;

    private final long ttl;

    public RetryStrategy(int maxRetryCount, long ttl) {
        this.maxRetryCount = maxRetryCount;
        this.ttl = ttl;
    }

    /**
     * 第 retryCount 次重试前的等待毫秒数，-1 表示不再重试
     */
    public long getTtl(int retryCount) {
        // The bound is inclusive: with a max of 2, retries 1 and 2 wait ttl and retry 3 gets -1.
        return retryCount <= maxRetryCount ? ttl : -1;
    }
}
