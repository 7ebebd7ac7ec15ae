/*
 * Splits retries into segments, each with its own ttl. A retry moves to the next segment every
 * segmentRetryCount retries, or earlier when the stored segment is already higher.
 */
package com.torrorex.eventsourcing;

/**
 * 分段重试策略：每段一个重试队列、一个 ttl
 * 每重试 segmentRetryCount 次进入下一段，超过最后一段不再重试
 */
public class SegmentRetryStrategy extends RetryStrategy {

    private final int segmentRetryCount;

    private final long[] segmentTtls;

    public SegmentRetryStrategy(int segmentRetryCount, long... segmentTtls) {
        super(segmentRetryCount * segmentTtls.length, -1);
        this.segmentRetryCount = segmentRetryCount;
        this.segmentTtls = segmentTtls;
    }

    public int getSegmentCount() {
        return segmentTtls.length;
    }

    /**
     * 当前段与按重试次数算出的段，取较大的
     */
    public int getSegmentIndex(int retrySegment, int retryCount) {
        // With segmentRetryCount 2, retries 1 and 2 map to segment 0 and retries 3 and 4 map to
        // segment 1. A retryCount of 0 gives -1/2, which Java truncates to 0.
        return Math.max(retrySegment, (retryCount - 1) / segmentRetryCount);
    }

    public long getTtl(int retrySegment, int retryCount) {
        int segmentIndex = getSegmentIndex(retrySegment, retryCount);
        // Returns -1 past the last segment: with ttls {1000, 10000}, retry 5 gives index 2, so
        // there is no retry.
        return segmentIndex < segmentTtls.length ? segmentTtls[segmentIndex] : -1;
    }

    @Override
    public long getTtl(int retryCount) {
        return getTtl(0, retryCount);
    }
}
