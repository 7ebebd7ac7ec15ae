/*
 * Shared fixture for tests that use the broker. Each test instance gets a random name, used as its
 * exchange, routing key and queue, along with a connection factory, admin and template on
 * localhost. container() builds a consumer wired to those names and remembers it. publish sends
 * text to the exchange with an optional version header, and await polls a condition for up to ten
 * seconds. deleteAll stops the remembered containers and removes the queues and exchanges the
 * tests may create.
 */
package com.torrorex.eventsourcing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import static org.junit.Assert.assertTrue;

/**
 * Against the RabbitMQ on localhost:5672; every test has its own names, deleted after it.
 */
public abstract class RabbitTestSupport {

    /**
     * JUnit creates a new instance for each test method, so every test gets fresh names and no two
     * tests share queues.
     */
    protected final String name = "es-test-" + UUID.randomUUID();
    protected final CachingConnectionFactory connectionFactory = new CachingConnectionFactory("localhost");
    protected final RabbitAdmin admin = new RabbitAdmin(connectionFactory);
    protected final RabbitTemplate template = new RabbitTemplate(connectionFactory);
    protected final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    protected final List<EventContainerFactoryBean<?>> containers = new ArrayList<>();
    protected final EventHandler<String> recordingHandler = event -> {
        received.add(event);
        return EventHandler.Action.SUCCESS;
    };

    /**
     * Static so the Spring test can build a container on its own connection factory. Such a
     * container is not added to containers, so deleteAll does not stop it.
     */
    static EventContainerFactoryBean<String> container(ConnectionFactory connectionFactory, String name, EventHandler<String> handler) {
        EventContainerFactoryBean<String> container = new EventContainerFactoryBean<>();
        container.setConnectionFactory(connectionFactory);
        container.setExchange(name);
        container.setErrorExchange(name + ".error");
        container.setRoutingKey(name);
        container.setQueue(name);
        container.setEventHandler(handler);
        return container;
    }

    protected EventContainerFactoryBean<String> container(EventHandler<String> handler) {
        EventContainerFactoryBean<String> container = container(connectionFactory, name, handler);
        containers.add(container);
        return container;
    }

    protected void publish(String body, String version) {
        MessageProperties properties = new MessageProperties();
        properties.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);
        if (version != null) {
            properties.setHeader("version", version);
        }
        // Exchange and routing key are both the test name, matching what container() configures.
        template.send(name, name, template.getMessageConverter().toMessage(body, properties));
    }

    protected int messageCount(String queue) {
        return (Integer) admin.getQueueProperties(queue).get(RabbitAdmin.QUEUE_MESSAGE_COUNT);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test once ten seconds have passed; the condition is checked every 50 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            TimeUnit.MILLISECONDS.sleep(50);
        }
    }

    @After
    public void deleteAll() {
        containers.forEach(EventContainerFactoryBean::stop);
        // The suffixes cover the flat retry queue and the two segment queues that RetryTest
        // expects.
        for (String suffix : new String[]{"", "_retry", "_0_retry", "_1_retry"}) {
            admin.deleteQueue(name + suffix);
        }
        admin.deleteExchange(name);
        admin.deleteExchange(name + ".error");
        connectionFactory.destroy();
    }
}
