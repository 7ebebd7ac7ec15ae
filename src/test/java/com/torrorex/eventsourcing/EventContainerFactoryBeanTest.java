/*
 * Runs single containers against a live broker. The tests cover delivery order and
 * acknowledgement, version filtering, the REJECT and PASS answers, and the difference between
 * initialising, starting and stopping a container.
 */
package com.torrorex.eventsourcing;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EventContainerFactoryBeanTest extends RabbitTestSupport {

    @Test
    public void handlesEventsInOrderAndAcksThem() throws Exception {
        EventContainerFactoryBean<String> container = container(recordingHandler);
        container.initConnectionAndStart();
        publish("first", null);
        publish("second", null);

        await(() -> received.size() == 2);
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(received.toArray()));
        container.stop();
        assertEquals(0, messageCount(name));
        assertEquals(2, received.size());
    }

    @Test
    public void filtersByVersionAndAnswersRejectAndPass() throws Exception {
        AtomicBoolean passed = new AtomicBoolean();
        EventContainerFactoryBean<String> container = container(event -> {
            received.add(event);
            // compareAndSet makes only the first delivery of "pass" answer PASS, so its redelivery
            // succeeds.
            if (event.equals("pass") && passed.compareAndSet(false, true)) {
                return EventHandler.Action.PASS;
            }
            return event.equals("reject") ? EventHandler.Action.REJECT : EventHandler.Action.SUCCESS;
        });
        // The asserted order expects messages whose version differs from v2 to be skipped, while
        // messages with no version header are handled.
        container.setVersion("v2");
        container.setRetryStrategy(new RetryStrategy(1, 60000));
        // With autoStart off, nothing is consumed before start(), so all five messages wait in the
        // queue and arrive in publish order.
        container.setAutoStart(false);
        container.initConnectionAndStart();
        publish("pass", null);
        publish("old", "v1");
        publish("same", "v2");
        publish("none", null);
        publish("reject", null);
        container.start();

        await(() -> received.size() == 5);
        TimeUnit.MILLISECONDS.sleep(500);
        // "pass" comes last because PASS left it unacknowledged and it was redelivered after the
        // others; "old" never reaches the handler.
        assertEquals(Arrays.asList("pass", "same", "none", "reject", "pass"), Arrays.asList(received.toArray()));
        container.stop();
        assertEquals(0, messageCount(name));
        // One message is expected to sit in the retry queue, where the 60 second ttl keeps it past
        // the end of the test.
        assertEquals(1, messageCount(name + "_retry"));
    }

    @Test
    public void startsAsConfigured() throws Exception {
        EventContainerFactoryBean<String> immediate = container(recordingHandler);
        immediate.setImmediatelyInit(true);
        // With immediatelyInit set, afterPropertiesSet alone is expected to connect and start
        // consuming.
        immediate.afterPropertiesSet();
        publish("immediate", null);
        assertEquals("immediate", received.poll(10, TimeUnit.SECONDS));
        immediate.stop();

        EventContainerFactoryBean<String> later = container(recordingHandler);
        later.setAutoStart(false);
        later.initConnectionAndStart();
        publish("later", null);
        TimeUnit.MILLISECONDS.sleep(500);
        assertNull(received.poll());
        later.start();
        assertEquals("later", received.poll(10, TimeUnit.SECONDS));
        later.stop();
        publish("stopped", null);
        TimeUnit.MILLISECONDS.sleep(500);
        assertNull(received.poll());
        // After stop, the message is neither handled nor lost; it stays in the queue.
        assertEquals(1, messageCount(name));
    }
}
