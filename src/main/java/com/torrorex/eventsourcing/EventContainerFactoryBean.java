/*
 * Bridges RabbitMQ deliveries to an EventHandler and schedules delayed retries through dead-letter
 * queues. The constructor registers the instance with EventContainerScheduler.
 * initConnectionAndStart runs once: init declares the exchanges, the main queue and the retry
 * queues, then the method builds the listener container and a RabbitTemplate. onMessage reads the
 * retry headers, filters by version and calls the handler. For retry actions it republishes a copy
 * with an expiration to errorExchange; when the copy expires it is dead-lettered back into the
 * main queue. Acknowledgement is manual and is always done in onMessage's finally block.
 */
package com.torrorex.eventsourcing;

import com.google.common.collect.Maps;
import com.rabbitmq.client.Channel;
import com.torrorex.Conv;
import com.torrorex.YvanUtil;
import com.torrorex.platform.StringUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.InitializingBean;

/**
 * 实现从事件到消息的桥接
 * 提供自定义转换和事件入口
 * 提供重试队列的管理
 */

public class EventContainerFactoryBean<T> implements InitializingBean, ChannelAwareMessageListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventContainerFactoryBean.class);
    /**
     * Combined with the static counter below, each container gets a distinct listener id such as
     * event-ctnr-1, event-ctnr-2, counted across all instances in the JVM.
     */
    private static final String DEFAULT_LISTENER_CONTAINER_NAME_FORMAT = "event-ctnr-%d";
    private static final AtomicInteger LISTENER_CONTAINER_SEQ = new AtomicInteger(0);

    /**
     * Used both as the suffix of delay queue names and as the prefix of the keys that route
     * expired messages back. For queue "orders", the delay queue is "orders_retry" and the return
     * key is "retry_orders".
     */
    private static final String RETRY_ROUTING_KEY = "retry";
    /**
     * Header read on every delivery and rewritten on every republish, so the count survives each
     * round trip through the delay queue.
     */
    private static final String RETRY_MESSAGE_PROP_KEY = "retry_count";
    private static final String RETRY_SEGMENT_MESSAGE_PROP_KEY = "retry_segment";
    private static final String VERSION_PROP_KEY = "version";
    private static final int DEFAULT_CONCURRENT_CONSUMERS = 1;
    private static final int DEFAULT_PREFETCH_COUNT = 250;

    /**
     * 消息转换器
     */
    private volatile MessageConverter messageConverter = new SimpleMessageConverter();

    /**
     * 是否立即初始化
     */
    private volatile boolean immediatelyInit = false;

    /**
     * 是否已经初始了
     */
    private volatile boolean initConnectionAndStarted = false;

    /**
     * 是否自动启动，默认启动
     */
    private volatile boolean autoStart = true;

    /**
     * 消息队列接收exchange
     */
    private volatile String exchange;


    /**
     * 消息队列转发异步重试，死信投递exchange
     */
    private volatile String errorExchange;

    /**
     * 消息队列接收路由键
     */
    private volatile String routingKey;

    /**
     * 消息队列接收队列
     */
    private volatile String queue;

    /**
     * 同时并行处理的消息数
     */
    private volatile int concurrentConsumers = DEFAULT_CONCURRENT_CONSUMERS;

    /**
     * 重试策略
     */
    private volatile RetryStrategy retryStrategy = RetryStrategy.DEFAULT;

    /**
     * 监听队列当前版本号
     * 消息队列的消息会带上一个版本，只有相同版本的消息才会被处理
     * 因此当需要升级消息版本时需要做以下3步操作：
     * 1、将老版本的消息平稳消费完（不工作）
     * 2、更新这个版本号（正常工作）
     * 3、新版本上线（会话过期，重新刷新）
     */
    private volatile String version = "";

    /**
     * 消息队列Broker连接
     */
    private volatile ConnectionFactory connectionFactory;

    /**
     * 事件处理者
     */
    private volatile EventHandler<T> eventHandler;

    /**
     * 真实消息队列容器
     */
    private volatile SimpleMessageListenerContainer listenerContainer;

    /**
     * Used only to republish retry copies; if none is injected, it is created in
     * initConnectionAndStart.
     */
    private volatile RabbitTemplate rabbitTemplate;

    /**
     * When non-blank, every consumer of the container is given this same consumer tag.
     */
    private volatile String tag;

    //预处理消息数，默认250
    private volatile int preFetchCount = DEFAULT_PREFETCH_COUNT;


    /**
     * Registration happens before any setter runs, so the scheduler holds an instance whose queue,
     * exchanges and connection may still be null.
     */
    public EventContainerFactoryBean() {
        //在周期命令中注册自己
        EventContainerScheduler.getInstance().register(this);
    }


    /**
     * Sets nothing up unless immediatelyInit is true; otherwise the instance stays unconnected
     * until initConnectionAndStart is called.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (this.immediatelyInit) {
            LOGGER.warn("already setting immediately init(not recommend),will cost some time with create connection");
            this.initConnectionAndStart();
        }
    }

    /**
     * A second call only logs and returns. The flag is set before init() runs, so if init throws,
     * later calls will not repeat the setup.
     */
    protected void initConnectionAndStart() {
        if (this.initConnectionAndStarted) {
            //已经初始化则不再初始化了
            LOGGER.warn(String.format("queue:%s init & start twice", this.getQueue()));
            return;
        }
        this.initConnectionAndStarted = true;
        //连上了再进行其它操作,只初始化一次
        this.init();
        LOGGER.info("retry queue:" + this.exchange + " inited.");

        listenerContainer = new SimpleMessageListenerContainer(connectionFactory);
        listenerContainer.setListenerId(String.format(DEFAULT_LISTENER_CONTAINER_NAME_FORMAT, LISTENER_CONTAINER_SEQ.incrementAndGet()));
        // Exposing the channel and using MANUAL acknowledgement lets onMessage ack or reject each
        // delivery itself on the channel it receives.
        listenerContainer.setExposeListenerChannel(true);
        listenerContainer.setMessageConverter(messageConverter);
        listenerContainer.setQueueNames(queue);
        listenerContainer.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        listenerContainer.setMessageListener(this);
        listenerContainer.setConcurrentConsumers(concurrentConsumers);

        //设置本地缓存未ACK的队列
        listenerContainer.setMaxConcurrentConsumers(concurrentConsumers);
        listenerContainer.setPrefetchCount(this.preFetchCount);
        if (StringUtils.isNotBlank(this.tag)) {
            listenerContainer.setConsumerTagStrategy(queue -> tag);
        }

        // An injected template is kept with its own converter; a created one shares
        // messageConverter, so retry copies are encoded the same way onMessage decodes them.
        if (rabbitTemplate == null) {
            rabbitTemplate = new RabbitTemplate(connectionFactory);
            rabbitTemplate.setMessageConverter(messageConverter);
        }
        // With autoStart false, the container is built but idle until start() is called; start()
        // or stop() before this method runs fails on the null container.
        if (this.autoStart) {
            this.start();
        }
    }

    //开始消费消息
    public void onMessage(Message message, Channel channel) throws Exception {
        long deliveryTag = message.getMessageProperties().getDeliveryTag();

        // Missing headers default to "0", so a first delivery has retry count 0 and segment 0.
        int retryCount = Conv.asInteger(message.getMessageProperties().getHeaders().getOrDefault(RETRY_MESSAGE_PROP_KEY, "0"));
        int retrySegment = Conv.asInteger(message.getMessageProperties().getHeaders().getOrDefault(RETRY_SEGMENT_MESSAGE_PROP_KEY, "0"));
        // A missing version header becomes an empty string, which always bypasses the version
        // filter below.
        String messageVersion = Conv.NS(message.getMessageProperties().getHeaders().getOrDefault(VERSION_PROP_KEY, ""));

        // Defaults to RETRY so that, if conversion or the handler throws before reassignment, the
        // finally block still schedules a retry.
        EventHandler.Action action = EventHandler.Action.RETRY;
        Object object = null;
        String objectJson = "null";

        //重试次数和版本要塞到头元数据中，便于外面获取到事件对象后，通过元数据去查询重试次数和版本信息
        if (EventHeadHolder.getHeadLocal() == null) {
            // The head object is reused when present and its fields are overwritten for each
            // message, so the handler sees this delivery's retry count, segment and version.
            EventHeadHolder.setHeadLocal(new EventHead());
        }
        EventHeadHolder.getHeadLocal().setRetryCount(retryCount);
        EventHeadHolder.getHeadLocal().setRetrySegment(retrySegment);
        EventHeadHolder.getHeadLocal().setMessageVersion(messageVersion);

        try {
            // Conversion happens before the version check, so a version-mismatched message still
            // has a non-null object and can be republished.
            object = messageConverter.fromMessage(message);
            //是否需要通过版本过滤消息
            if (version != null && !StringUtils.isNullOrEmpty(messageVersion) && !version.equals(messageVersion)) {
                //消费的版本与实际消息版本不一致，放入到重试队列，让消息重新轮询
                //消息轮询的时间成本必须接受
                //当有版本升级时，本周期的消息需要放到一个额外的重试队列中等待下次处理。这个是消息轮询的时间成本必须接受的原因
                action = EventHandler.Action.RETRY;
                // Example: with field version "2" and header "1", the handler is skipped and the
                // message is retried. With the field "" and any non-empty header, it is also
                // retried. A null field disables the filter.
                LOGGER.info("version not match,will be putting into retry");
            } else {
                //执行回调处理事件
                action = this.eventHandler.handle((T) object);
                // Computed only after the handler returns, so log lines from the catch block or
                // from a version mismatch show "null".
                objectJson = YvanUtil.toJson(object);
            }
        } catch (Exception e) {
            // The rethrow happens only after the finally block has republished (when converted)
            // and acked the message.
            action = EventHandler.Action.RETRY;
            LOGGER.error("[" + this.exchange + "].onMessage error, object:" + objectJson, e);
            //因为需要做死信队列的处理决策，因此这里需要直接将异常打挂，然后进行ACK
            throw e;
        } finally {
            if (action == EventHandler.Action.RETRY || action == EventHandler.Action.RETRY_WITH_SEGMENT_INCREASE) {
                //新消息
                MessageProperties properties = new MessageProperties();
                //重新投递到重试队列中，让入库成功，作用是免疫重启，这个也是尽力而为了
                if (object == null) {
                    // A null object means conversion failed, and nothing is republished; the
                    // delivery is still acked below, so the message is dropped.
                    LOGGER.info("retry fail, object is null");
                } else {
                    //加1是因为需要将该次消息作为一次执行计数
                    retryCount++;
                    LOGGER.info("retry [" + this.exchange + "], object:" + objectJson);
                    if (action == EventHandler.Action.RETRY_WITH_SEGMENT_INCREASE) {
                        retrySegment++;
                    }

                    long ttl;
                    // A segment strategy may remap the segment from the current segment and count
                    // before the TTL is computed; other strategies derive the TTL from the count
                    // alone.
                    if (retryStrategy instanceof SegmentRetryStrategy) {
                        retrySegment = ((SegmentRetryStrategy) retryStrategy).getSegmentIndex(retrySegment, retryCount);
                        ttl = ((SegmentRetryStrategy) retryStrategy).getTtl(retrySegment, retryCount);
                    }else {
                        ttl = retryStrategy.getTtl(retryCount);
                    }

                    //写入重试次数、重试段和版本
                    properties.getHeaders().put(RETRY_MESSAGE_PROP_KEY, retryCount);
                    properties.getHeaders().put(RETRY_SEGMENT_MESSAGE_PROP_KEY, retrySegment);
                    properties.getHeaders().put(VERSION_PROP_KEY, messageVersion);
                    // A TTL of -1 means the strategy has given up; the message is acked below
                    // without a copy, which ends its retries.
                    if (ttl == -1) {
                        LOGGER.info("retry end [" + this.exchange + "], object:" + objectJson + ", retry count:" + retryCount);
                    } else {
                        // The AMQP expiration is a per-message string. The copy waits in a delay
                        // queue with no consumer until it expires and is dead-lettered back.
                        properties.setExpiration(Conv.NS(ttl));
                        //Message对象时不可被复用的，因此不能用之前的
                        message = messageConverter.toMessage(object, properties);

                        //死信队列的分段和重试队列的分段是上下对应的，换句话说重试队列是几段，死信队列就有几段。
                        // 死信队列按段路由和确定重试分段
                        String routeKey = getQueue();
                        if(retryStrategy instanceof  SegmentRetryStrategy){
                            // Example: for queue "orders" with segment 2, the key "orders_2"
                            // reaches the delay queue "orders_2_retry" declared in init.
                            routeKey = routeKey + "_" + retrySegment;
                        }
                        rabbitTemplate.send(getErrorExchange(), routeKey, message);
                    }
                }
            } else if (action == EventHandler.Action.REJECT) {
                //拒绝的放入日志中，外边还需要重试操作
                //因此外边需要对数据进行补偿
                LOGGER.warn("reject [" + this.exchange + "], object:" + objectJson);
            }

            // PASS requeues the original delivery directly. Every other action acks it: RETRY has
            // already published a copy, and REJECT is only logged.
            if (action == EventHandler.Action.PASS) {
                //不应答，只让本条消息重新投递
                channel.basicReject(deliveryTag, true);
            } else {
                //完成一次应答，队列删除此消息，应答丢失则会重复投递
                channel.basicAck(deliveryTag, false);
            }
        }
    }

    /**
     * Declares idempotently on each startup. The main queue is bound to exchange by routingKey.
     * Keys on errorExchange lead into delay queues, and those delay queues dead-letter back via
     * errorExchange into the main queue.
     */
    private void init() {
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);

        // 添加交换机
        admin.declareExchange(new DirectExchange(getExchange()));
        admin.declareExchange(new DirectExchange(getErrorExchange()));

        // 添加队列
        admin.declareQueue(new Queue(getQueue()));

        // 将队列绑定到交换机上
        admin.declareBinding(
                new Binding(
                        getQueue(),
                        Binding.DestinationType.QUEUE,
                        getExchange(),
                        getRoutingKey(),
                        null
                )
        );

        if (retryStrategy instanceof SegmentRetryStrategy) {
            // Example for "orders" with segment i: the key "orders_i" leads to the delay queue
            // "orders_i_retry", which dead-letters with "retry_i_orders", and that key is bound
            // back to "orders". The number of segments must match what getSegmentIndex returns.
            for (int segmentIndex = 0; segmentIndex < ((SegmentRetryStrategy) retryStrategy).getSegmentCount(); segmentIndex++) {
                // 添加延时重试队列
                Map<String, Object> args = Maps.newHashMap();
                args.put("x-dead-letter-exchange", getErrorExchange());
                args.put("x-dead-letter-routing-key", getRetryRouteKey(segmentIndex));
                // The delay queues are durable, non-exclusive and non-auto-delete, so pending
                // retries persist across consumer restarts.
                admin.declareQueue(new Queue(getDeadLetterQueueName(segmentIndex), true, false, false, args));
                // 将重试队列进行绑定
                admin.declareBinding(
                        new Binding(
                                getDeadLetterQueueName(segmentIndex),
                                Binding.DestinationType.QUEUE,
                                getErrorExchange(),
                                getQueue() + "_" + segmentIndex,
                                null
                        )
                );
                // 将重试队列的消费者绑定到交换机上
                admin.declareBinding(
                        new Binding(
                                getQueue(),
                                Binding.DestinationType.QUEUE,
                                getErrorExchange(),
                                getRetryRouteKey(segmentIndex),
                                null
                        )
                );
            }
        }else{
            // 添加延时重试队列
            Map<String, Object> args = Maps.newHashMap();
            args.put("x-dead-letter-exchange", getErrorExchange());
            args.put("x-dead-letter-routing-key", getRetryRouteKey());
            admin.declareQueue(new Queue(getDeadLetterQueueName(), true, false, false, args));

            // 将重试队列进行绑定
            admin.declareBinding(
                    new Binding(
                            getDeadLetterQueueName(),
                            Binding.DestinationType.QUEUE,
                            getErrorExchange(),
                            getQueue(),
                            null
                    )
            );

            // 将重试队列的消费者绑定到交换机上
            admin.declareBinding(
                    new Binding(
                            getQueue(),
                            Binding.DestinationType.QUEUE,
                            getErrorExchange(),
                            getRetryRouteKey(),
                            null
                    )
            );
        }
    }

    /**
     * These four name builders must stay consistent with the routing keys onMessage sends to, or
     * retry copies will be unroutable.
     */
    private String getRetryRouteKey() {
        return RETRY_ROUTING_KEY + "_" + getQueue();
    }

    private String getRetryRouteKey(int segmentIndex) {
        return RETRY_ROUTING_KEY + "_" + segmentIndex + "_" + getQueue();
    }

    private String getDeadLetterQueueName() {
        return getQueue() + "_" + RETRY_ROUTING_KEY;
    }

    private String getDeadLetterQueueName(int segmentIndex) {
        return getQueue() + "_" + segmentIndex + "_" + RETRY_ROUTING_KEY;
    }


    /**
     * Requires initConnectionAndStart to have created the container.
     */
    public void start() {
        this.listenerContainer.start();
    }

    public void stop() {
        this.listenerContainer.stop();
    }


    /*
    setter/getter
     */
    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    /**
     * The container and any template created at init capture the converter then, while onMessage
     * reads this field on every message.
     */
    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    public String getExchange() {
        return exchange;
    }

    /**
     * Read by init, so it must be set before initConnectionAndStart.
     */
    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getErrorExchange() {
        return errorExchange;
    }

    /**
     * The same exchange both feeds the delay queues and routes expired messages back, so both
     * bindings live on it.
     */
    public void setErrorExchange(String errorExchange) {
        this.errorExchange = errorExchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getQueue() {
        return queue;
    }

    /**
     * The queue name also prefixes every delay queue name and every retry routing key.
     */
    public void setQueue(String queue) {
        this.queue = queue;
    }

    public int getConcurrentConsumers() {
        return concurrentConsumers;
    }

    /**
     * Applied to both the minimum and the maximum consumer count at init; later changes do not
     * reach a running container.
     */
    public void setConcurrentConsumers(int concurrentConsumers) {
        this.concurrentConsumers = concurrentConsumers;
    }

    public int getPreFetchCount() {
        return preFetchCount;
    }

    /**
     * Takes effect only if set before initConnectionAndStart.
     */
    public void setPreFetchCount(int preFetchCount) {
        this.preFetchCount = preFetchCount;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    /**
     * Both init and onMessage test for SegmentRetryStrategy, so the routing keys used in onMessage
     * match the declared queues only if the strategy type is the same for both.
     */
    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public EventHandler<T> getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(EventHandler<T> eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    /**
     * If set before initConnectionAndStart, this template is used as is for retries.
     */
    public void setRabbitTemplate(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The default "" makes every message with a non-empty version header go to retry; null turns
     * version filtering off.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isImmediatelyInit() {
        return immediatelyInit;
    }

    /**
     * When true, afterPropertiesSet connects and declares the topology during bean initialization.
     */
    public void setImmediatelyInit(boolean immediatelyInit) {
        this.immediatelyInit = immediatelyInit;
    }


}
