/*
 * Per-thread slot for the current message's EventHead; get returns null on any thread where
 * nothing was set.
 */
package com.torrorex.eventsourcing;

/**
 * 按线程保存当前处理消息的头元数据，事件处理者通过它获取重试次数和版本
 */
public class EventHeadHolder {

    private static final ThreadLocal<EventHead> HEAD_LOCAL = new ThreadLocal<>();

    public static EventHead getHeadLocal() {
        return HEAD_LOCAL.get();
    }

    public static void setHeadLocal(EventHead head) {
        HEAD_LOCAL.set(head);
    }
}
