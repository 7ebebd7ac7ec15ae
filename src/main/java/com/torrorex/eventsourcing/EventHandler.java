/*
 * Application callback whose returned Action tells the container whether to acknowledge, retry
 * through a retry queue, log and drop, or leave the message unacknowledged.
 */
package com.torrorex.eventsourcing;

/**
 * 事件处理者，由应用提供，返回值决定消息的应答方式
 */
public interface EventHandler<T> {

    Action handle(T event);

    enum Action {
        /**
         * 处理成功，应答消息
         */
        SUCCESS,
        /**
         * 应答消息，并放入重试队列，延时后重新处理
         */
        RETRY,
        /**
         * 同 RETRY，但立即进入下一个重试段
         */
        RETRY_WITH_SEGMENT_INCREASE,
        /**
         * 拒绝，应答消息，只记录日志，不再处理
         */
        REJECT,
        /**
         * 不应答，让本条消息重新投递
         */
        PASS
    }
}
