/*
 * Keeps one process-wide list of event containers and starts them all later from a single
 * background daemon thread. Containers register first. delayStart then sleeps and walks the list,
 * calling initConnectionAndStart on each one. A container that throws is logged and skipped, so
 * the ones after it still start. The copy-on-write list lets registration go on while the thread
 * iterates without a concurrent-modification error.
 */
package com.torrorex.eventsourcing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登记进程中所有的事件容器，应用启动完成后延时统一初始化并启动
 */
public class EventContainerScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventContainerScheduler.class);
    private static final EventContainerScheduler INSTANCE = new EventContainerScheduler();

    private final List<EventContainerFactoryBean<?>> containers = new CopyOnWriteArrayList<>();

    public static EventContainerScheduler getInstance() {
        return INSTANCE;
    }

    public void register(EventContainerFactoryBean<?> container) {
        containers.add(container);
    }

    /**
     * 在后台线程等待 delaySecond 秒后，逐个初始化并启动容器，一个失败不影响其它
     */
    public void delayStart(int delaySecond) {
        Thread thread = new Thread(() -> {
            try {
                TimeUnit.SECONDS.sleep(delaySecond);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, so an interrupted sleep starts no
                // container at all.
                Thread.currentThread().interrupt();
                return;
            }
            for (EventContainerFactoryBean<?> container : containers) {
                try {
                    container.initConnectionAndStart();
                } catch (Exception e) {
                    LOGGER.error(String.format("queue:%s init & start fail", container.getQueue()), e);
                }
            }
        }, "event-ctnr-scheduler");
        thread.setDaemon(true);
        thread.start();
    }
}
