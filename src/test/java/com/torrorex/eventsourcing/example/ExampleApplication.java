/*
 * Minimal Spring Boot setup for consuming events. One container bean is bound to the example
 * exchange, queue and routing key. Its handler logs each event with the retry count and
 * acknowledges it.
 */
package com.torrorex.eventsourcing.example;

import com.torrorex.eventsourcing.EventContainerFactoryBean;
import com.torrorex.eventsourcing.EventHandler;
import com.torrorex.eventsourcing.EventHeadHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例：消费 exchange example 上路由键为 example 的事件
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws InterruptedException {
        SpringApplication.run(ExampleApplication.class, args);
        //非 web 应用：延时启动的线程是守护线程，主线程等待直到进程被停止
        Thread.currentThread().join();
    }

    @Bean
    public EventContainerFactoryBean<String> exampleContainer(ConnectionFactory connectionFactory) {
        EventContainerFactoryBean<String> container = new EventContainerFactoryBean<>();
        container.setConnectionFactory(connectionFactory);
        container.setExchange("example");
        // Follows the same naming as RabbitTestSupport: the error exchange is the queue name plus
        // ".error".
        container.setErrorExchange("example.error");
        container.setRoutingKey("example");
        container.setQueue("example");
        container.setEventHandler(event -> {
            // The head is read with no null check, so the handler expects the container to set it
            // before each call.
            LOGGER.info(String.format("event:%s, retry count:%d", event, EventHeadHolder.getHeadLocal().getRetryCount()));
            return EventHandler.Action.SUCCESS;
        });
        return container;
    }
}
