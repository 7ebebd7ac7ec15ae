/*
 * Mutable bean holding the retry count, retry segment and version of the message being handled.
 * EventHeadHolder keeps one per thread for handlers to read.
 */
package com.torrorex.eventsourcing;

/**
 * 当前处理消息的头元数据：重试次数、重试段和版本
 */
public class EventHead {

    /**
     * RetryTest expects 0 on the first delivery and 1 on the first retry.
     */
    private int retryCount;

    private int retrySegment;

    private String messageVersion;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetrySegment() {
        return retrySegment;
    }

    public void setRetrySegment(int retrySegment) {
        this.retrySegment = retrySegment;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }
}
