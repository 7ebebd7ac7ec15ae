/*
 * Checks the retry arithmetic directly, then drives real retries through the broker's retry
 * queues. The handlers read the retry count and segment of each delivery through EventHeadHolder.
 */
package com.torrorex.eventsourcing;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class RetryTest extends RabbitTestSupport {

    @Test
    public void strategiesEndRetriesAndRaiseSegments() {
        RetryStrategy strategy = new RetryStrategy(2, 200);
        assertEquals(200, strategy.getTtl(2));
        assertEquals(-1, strategy.getTtl(3));

        SegmentRetryStrategy segments = new SegmentRetryStrategy(2, 1000, 10000);
        // Retries 1 and 2 fall in segment 0 and retries 3 and 4 in segment 1. A stored segment of
        // 1 wins over the computed 0.
        assertEquals(0, segments.getSegmentIndex(0, 2));
        assertEquals(1, segments.getSegmentIndex(0, 3));
        assertEquals(1, segments.getSegmentIndex(1, 1));
        assertEquals(10000, segments.getTtl(0, 4));
        assertEquals(-1, segments.getTtl(0, 5));
        // Segment 2 lies past both ttls, so no retry follows.
        assertEquals(-1, segments.getTtl(2, 1));
    }

    @Test
    public void retriesThroughRetryQueueUntilStrategyEnds() throws Exception {
        EventContainerFactoryBean<String> container = container(event -> {
            int retryCount = EventHeadHolder.getHeadLocal().getRetryCount();
            received.add(event + retryCount);
            // The expected "event1" shows that an exception on the first delivery leads to a
            // retry.
            if (retryCount == 0) {
                throw new IllegalStateException("first delivery fails");
            }
            return EventHandler.Action.RETRY;
        });
        container.setRetryStrategy(new RetryStrategy(2, 200));
        container.initConnectionAndStart();
        publish("event", null);

        await(() -> received.size() == 3);
        // The extra wait confirms that no further delivery arrives, since retry 3 exceeds the max
        // of 2.
        TimeUnit.MILLISECONDS.sleep(800);
        assertEquals(Arrays.asList("event0", "event1", "event2"), Arrays.asList(received.toArray()));
    }

    @Test
    public void retriesThroughSegmentQueues() throws Exception {
        EventContainerFactoryBean<String> container = container(event -> {
            EventHead head = EventHeadHolder.getHeadLocal();
            received.add(event + head.getRetryCount() + "/" + head.getRetrySegment());
            return event.equals("up") ? EventHandler.Action.RETRY_WITH_SEGMENT_INCREASE : EventHandler.Action.RETRY;
        });
        container.setRetryStrategy(new SegmentRetryStrategy(2, 100, 200));
        container.initConnectionAndStart();
        assertNotNull(admin.getQueueProperties(name + "_0_retry"));
        assertNotNull(admin.getQueueProperties(name + "_1_retry"));
        publish("up", null);
        publish("on", null);

        await(() -> received.size() == 7);
        TimeUnit.MILLISECONDS.sleep(800);
        // "up" jumps to segment 1 on its first retry, then its next increase passes the last
        // segment, so it is delivered only twice.
        assertEquals(Arrays.asList("up0/0", "up1/1"),
                Arrays.asList(received.stream().filter(e -> e.startsWith("up")).toArray()));
        // "on" follows its count: retries 1 and 2 stay in segment 0 and retries 3 and 4 move to
        // segment 1. Retry 5 would need segment 2, which does not exist.
        assertEquals(Arrays.asList("on0/0", "on1/0", "on2/0", "on3/1", "on4/1"),
                Arrays.asList(received.stream().filter(e -> e.startsWith("on")).toArray()));
    }
}
