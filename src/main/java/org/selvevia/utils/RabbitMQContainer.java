package org.selvevia.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.selvevia.model.ConnectionConfig;
import org.selvevia.model.Exceptions.JobFailException;
import org.selvevia.model.Exceptions.JobStopException;
import org.selvevia.model.Exceptions.StopRunningException;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.Settings;
import org.selvevia.service.BaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

/**
 * RabbitMQ of the queue workers: connections from config/live/rabbitmq.json or
 * config/dev/rabbitmq.json, the open channels by "profile-workerId", the last delivery tag of each
 * legal search consumer, and the queue manager of each queue worker tab by its service's profile.
 */
public class RabbitMQContainer {
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQContainer.class);

    public static final Map<String, Channel> channels = new ConcurrentHashMap<>();
    public static final Map<String, Long> deliveryTags = new ConcurrentHashMap<>();
    public static final Map<String, QueueManager> queueManagers = new ConcurrentHashMap<>();

    private RabbitMQContainer() {
    }

    public static Connection connect(boolean live) {
        ConnectionConfig config = new ConfigLoader().load((live ? "live/" : "dev/") + "rabbitmq", ConnectionConfig.class);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.getHost());
        factory.setPort(config.getPort());
        factory.setUsername(config.getUser());
        factory.setPassword(config.getPassword());
        try {
            return factory.newConnection();
        } catch (IOException | TimeoutException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    /** Closes and forgets the channels of the keys; a closed or unknown one is skipped. */
    public static void closeChannels(String... keys) {
        for (String key : keys) {
            Channel channel = channels.remove(key);
            if (channel == null || !channel.isOpen()) {
                continue;
            }
            try {
                channel.close();
            } catch (Exception e) {
                logger.warn("Fail to close channel {}: {}", key, e.getMessage());
            }
        }
    }

    /** Stops the consumers of the profile's queue and closes their channels and connection. */
    public static void closeByProfile(String profile) {
        QueueManager manager = queueManagers.get(profile);
        if (manager != null) {
            manager.stop();
        }
    }

    /**
     * Consumes the queue named after the service's profile, one message at a time: each delivery
     * sets queueMessage, workerId and channel on a new option and runs the service. A finished job
     * and a JobStopException are acked; a JobFailException, a stop or any other failure requeues
     * the message.
     */
    public static class QueueManager {
        private static final int WORKER_ID = 1;

        private final BaseService service;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private Connection connection;

        public QueueManager(BaseService service) {
            this.service = service;
        }

        public synchronized void start() throws IOException {
            if (running.get()) {
                service.warn("Consuming already: " + service.getProfile());
                return;
            }
            boolean live = new ConfigLoader().load("settings", Settings.class).isLive();
            String queue = service.getProfile();
            connection = connect(live);
            Channel channel = connection.createChannel(WORKER_ID);
            channel.queueDeclare(queue, true, false, false, null);
            channel.basicQos(1);
            String consumerTag = service.getProfile() + "-" + WORKER_ID;
            channels.put(consumerTag, channel);
            running.set(true);
            DeliverCallback deliverCallback = (tag, delivery) -> {
                long deliveryTag = delivery.getEnvelope().getDeliveryTag();
                String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                if (!running.get()) return;
                service.info(String.format("Received message: deliveryTag=%d, message=%s, consumer=%s", deliveryTag, message, tag));
                ServiceOption option = new ServiceOption();
                option.setLive(live);
                option.setQueueMessage(message);
                option.setWorkerId(WORKER_ID);
                option.setChannel(channel);
                try {
                    service.execute(option);
                    service.positive(String.format("Message processing finished: deliveryTag=%d, message=%s", deliveryTag, message));
                    channel.basicAck(deliveryTag, false);
                } catch (JobStopException e) {
                    channel.basicAck(deliveryTag, false);
                    service.warn(e.getMessage());
                } catch (JobFailException e) {
                    service.error(String.format("Job [deliveryTag=%d, message=%s] fail due to: %s, requeue the job", deliveryTag, message, e.getMessage()));
                    channel.basicReject(deliveryTag, true);
                } catch (StopRunningException e) {
                    service.error(String.format("Job [deliveryTag=%d, message=%s] was stop, requeue the job", deliveryTag, message));
                    channel.basicReject(deliveryTag, true);
                } catch (Exception e) {
                    service.error(String.format("Job [deliveryTag=%d, message=%s] error: %s, requeue the job", deliveryTag, message, e));
                    logger.error("Error: ", e);
                    channel.basicReject(deliveryTag, true);
                }
            };
            channel.basicConsume(queue, false, consumerTag, deliverCallback, tag -> service.warn("[x] Cancelled '" + tag + "'"));
            service.info("Start consuming: consumerTag=" + consumerTag);
        }

        /** Ends the consumer; a message in work is requeued by the broker when its channel closes. */
        public synchronized void stop() {
            if (!running.getAndSet(false)) {
                return;
            }
            closeChannels(service.getProfile() + "-" + WORKER_ID);
            try {
                connection.close();
            } catch (Exception e) {
                logger.warn("Fail to close connection of {}: {}", service.getProfile(), e.getMessage());
            }
            service.info("Stop consuming: " + service.getProfile());
        }
    }
}
