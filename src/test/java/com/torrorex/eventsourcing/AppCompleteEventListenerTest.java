/*
 * Boots a small Spring Boot context twice to check that container beans start only when the event
 * feature is not disabled. The first run passes yvan.event.disabled=true, waits half a second, and
 * expects that the queue was never declared. The second run polls until the queue exists and has a
 * consumer. It then publishes one message and expects the handler to have put it into EVENTS.
 */
package com.torrorex.eventsourcing;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AppCompleteEventListenerTest extends RabbitTestSupport {

    /**
     * Static because the handler lambda belongs to a Spring-created bean rather than to the test
     * instance.
     */
    private static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

    @Configuration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        EventContainerFactoryBean<String> eventContainer(ConnectionFactory connectionFactory, @Value("${test.name}") String name) {
            return RabbitTestSupport.container(connectionFactory, name, event -> {
                EVENTS.add(event);
                return EventHandler.Action.SUCCESS;
            });
        }
    }

    @Test
    public void startsContainersWhenApplicationIsReadyUnlessDisabled() throws Exception {
        try (ConfigurableApplicationContext disabled = SpringApplication.run(Application.class,
                "--test.name=" + name, "--yvan.event.delay-second=0", "--yvan.event.disabled=true")) {
            TimeUnit.MILLISECONDS.sleep(500);
            // A missing queue shows that no container declared it during the wait.
            assertNull(admin.getQueueProperties(name));
        }
        try (ConfigurableApplicationContext enabled = SpringApplication.run(Application.class,
                "--test.name=" + name, "--yvan.event.delay-second=0")) {
            await(() -> admin.getQueueProperties(name) != null
                    && (Integer) admin.getQueueProperties(name).get(RabbitAdmin.QUEUE_CONSUMER_COUNT) > 0);
            publish("ready", null);
            assertEquals("ready", EVENTS.poll(10, TimeUnit.SECONDS));
            enabled.getBean(EventContainerFactoryBean.class).stop();
        }
    }
}
