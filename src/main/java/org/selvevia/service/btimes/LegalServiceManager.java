/*
 * Runs a pool of RabbitMQ consumers that take jobs from the durable legal_service queue and hand
 * each one to a legal service built by class name. run sets up the database and AI helper, opens
 * the shared static connection and then starts the consumers, so the connection must exist before
 * startConsumers is called. Each consumer gets its own numbered channel plus the manager's running
 * and pending flags, and it passes these flags on to every service it creates. A job's outcome
 * decides whether its message is acknowledged, requeued or dropped. Stopping clears running,
 * closes the registered channels and drains the executor.
 */
package org.selvevia.service.btimes;

import com.google.inject.Inject;
import com.rabbitmq.client.CancelCallback;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DeliverCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.service.btimes.legal.AbstractLegalService;
import org.selvevia.service.btimes.legal.LegalServiceFactory;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.ConcurrentServiceContainer;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.RabbitMQContainer;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegalServiceManager extends BTService {
    private static final Logger logger = LoggerFactory.getLogger(LegalServiceManager.class);
    private static final String QUEUE_NAME = "legal_service";
    @Inject
    public WebDriverManager webDriverManager;
    @Inject
    public MySQLDBManager mysql;
    /**
     * Static, so every manager in the JVM shares one connection, and each call to run reassigns
     * it.
     */
    public static Connection connection;
    public AIWriterOption option;
    @Inject
    public AIHelper aiHelper;
    /**
     * Holds a profile-workId key for each consumer channel registered so far; stopConcurrentTasks
     * closes exactly these keys through RabbitMQContainer.
     */
    private static final Set<String> channels = new ConcurrentHashSet<>();

    private ExecutorService executorService;

    @Override
    public <T extends ServiceOption> void run(T option) {
        singleTask = false;
        this.option = (AIWriterOption) option;
        Enums.AIModel.parseFromOption(this.option);
        this.option.setZhLang(true);
        // The database and AI helper are ready before any consumer exists, because each service's
        // constructor reads mysql and option from this manager.
        this.mysql.connect(option.isLive());
        this.aiHelper.init(this, this.option);
        this.start();
        // Must be assigned before startConcurrentTasks, because startConsumers opens its channels
        // on this connection.
        connection = RabbitMQContainer.connect(option.isLive());
        startConcurrentTasks();
    }

    private void startConsumers() {
        for (int i = 0; i < option.getConcurrentJobsNum(); i++) {
            try {
                // Channel numbers start at 1 because AMQP reserves channel 0 for the connection
                // itself, so 3 jobs give channels 1, 2 and 3.
                Channel channel = connection.createChannel(i + 1);
                // Caps unacknowledged deliveries on each channel at the job count, so with 3 jobs
                // each channel may hold up to 3 unacked messages.
                channel.basicQos(option.getConcurrentJobsNum());
                executorService.submit(new RabbitMQConsumer(channel, getRunning(), getPending(), i, this));
            } catch (Exceptions.BusinessException | IOException e) {
                error("Fail to start consumer thread: " + i + ", " + e.getMessage());
            }
        }
    }

    @Override
    public void pauseConcurrentTasks() {
        // Only sets the shared pending flag; the consumers pass it unchanged to the services they
        // create.
        getPending().set(true);
    }

    @Override
    public void resumeConcurrentTasks() {
        getPending().set(false);
    }

    @Override
    public void stopConcurrentTasks() {
        // Cleared first, so any delivery that arrives while the channels close returns early
        // without being processed.
        getRunning().set(false);
        // Closing a channel ends its consumption, and the broker returns that channel's
        // unacknowledged deliveries to the queue.
        RabbitMQContainer.closeChannels(channels.toArray(new String[0]));
        executorService.shutdown();
        try {
            // Waits up to 60 seconds for running tasks, then interrupts whatever remains.
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void startConcurrentTasks() {
        getRunning().set(true);
        // Created before startConsumers, which submits one task per job into this executor.
        executorService = ConcurrentServiceContainer.create(getProfile(), option.getConcurrentJobsNum());
        startConsumers();
        // At JVM exit the hook calls stopConcurrentTasks, so the channels close and the executor
        // drains.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopConcurrentTasks));
    }

    /**
     * One consumer exists per channel: its constructor declares the queue and registers the
     * channel, and run attaches the delivery callback.
     */
    private static class RabbitMQConsumer implements Runnable {
        private final AtomicBoolean running;
        private final AtomicBoolean pending;
        private final int workId;
        private Channel channel;
        private LegalServiceManager context;
        RabbitMQConsumer(Channel channel, AtomicBoolean running, AtomicBoolean pending, int workId, LegalServiceManager context) {
            this.running = running;
            this.pending = pending;
            this.workId = workId;
            this.context = context;
            this.channel = channel;
            try {
                // Declares the queue as durable, non-exclusive and not auto-deleted. Declaring it
                // again with the same arguments has no effect, so every consumer can do it.
                this.channel.queueDeclare(QUEUE_NAME, true, false, false, null);
                this.channel.addShutdownListener(cause -> {
                    context.error(String.format("Channel shutdown: workId=%d, error=%s", workId, cause.getMessage()));
                    logger.error("error: ", cause);
                });
                // The consumer tag reuses this key, which ties the channel, its registration and
                // its deliveries together.
                String channelKey = context.getProfile() + "-" + this.workId;
                channels.add(channelKey);
                RabbitMQContainer.channels.put(channelKey, this.channel);
            } catch (IOException e) {
                String message = String.format("Unable to consume RabbitMQ queue: workId=%d, error=%s", workId, e.getMessage());
                context.error(message);
                logger.error(message, e);
                // Rethrown as BusinessException, so startConsumers skips submitting this consumer.
                throw new Exceptions.BusinessException(e);
            }
        }

        @Override
        public void run() {
            startConsuming();
        }

        private void startConsuming() {
            try {
                DeliverCallback deliverCallback = (consumerTag, delivery) -> {
                    long deliveryTag = delivery.getEnvelope().getDeliveryTag();
                    // Records the latest delivery tag for each consumer tag in the shared
                    // RabbitMQContainer map, and it does so before the running check.
                    RabbitMQContainer.deliveryTags.put(consumerTag, deliveryTag);
                    String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                    // When stopped, the message is neither acked nor rejected, so it stays
                    // unacknowledged until its channel closes and the broker redelivers it.
                    if (!running.get()) return;
                    context.info(String.format("Received message: deliveryTag=%d, message=%s, consumer=%s", deliveryTag, message, consumerTag));
                    try {
                        // Message format: <service class name>:<argument>
                        String[] parts = StringUtils.split(message, ":");
                        if (parts.length != 2) {
                            context.error(String.format("Invalid message format: deliveryTag=%d, message=%s, consumer=%s", deliveryTag, message, consumerTag));
                            // Malformed messages are acknowledged so they are removed instead of
                            // being redelivered again and again.
                            channel.basicAck(deliveryTag, false);
                            return;
                        }
                        // Each message builds a fresh service that shares this consumer's flags
                        // and channel. A bad class name throws here and falls into the generic
                        // catch.
                        AbstractLegalService instance = LegalServiceFactory.create(parts[0], context, running, pending, channel);
                        instance.run(parts[1], workId);
                        context.positive(String.format("Message processing finished: deliveryTag=%d, message=%s, consumer=%s", deliveryTag, message, consumerTag));
                        // Acknowledged only after the service's run returns normally.
                        channel.basicAck(deliveryTag, false);
                    } catch (org.selvevia.model.Exceptions.JobStopException e) {
                        // A stopped job counts as handled, so it is acknowledged and not retried.
                        channel.basicAck(deliveryTag, false);
                        context.warn(e.getMessage());
                    } catch (org.selvevia.model.Exceptions.JobFailException e) {
                        context.error(String.format("Job [deliveryTag=%d, message=%s, consumer=%s] fail due to: %s, requeue the job", deliveryTag, message, consumerTag, e.getMessage()));
                        // Requeued so the job can be delivered again, possibly to another
                        // consumer.
                        channel.basicReject(deliveryTag, true);
                    } catch (org.selvevia.model.Exceptions.StopRunningException e) {
                        context.error(String.format("Job [deliveryTag=%d, message=%s, consumer=%s] was stop, requeue the job", deliveryTag, message, consumerTag));
                        channel.basicReject(deliveryTag, true);
                    } catch (Exception e) {
                        // Any other failure, including an unknown service class, is rejected
                        // without requeue, so it is not redelivered at once.
                        context.error(String.format("Job [deliveryTag=%d, message=%s, consumer=%s] error: %s", deliveryTag, message, consumerTag, e.getMessage()));
                        channel.basicReject(deliveryTag, false);
                        logger.error("Error: ", e);
                    }
                };
                CancelCallback cancelCallback = consumerTag -> context.warn("[x] Cancelled '" + consumerTag + "'");

                // Matches the channel key built in the constructor.
                String consumerTag = context.getProfile() + "-" + workId;
                context.info("Start consuming: consumerTag=" + consumerTag);
                // autoAck is false, so the callback must ack or reject each message. basicConsume
                // returns once the consumer is registered, and deliveries then run on the client's
                // dispatch threads rather than on this executor task.
                channel.basicConsume(QUEUE_NAME, false, consumerTag, deliverCallback, cancelCallback);
            } catch (IOException e) {
                handleIOException(e);
            }
        }

        /**
         * Only logs, so this consumer receives no messages while the others keep running.
         */
        private void handleIOException(IOException e) {
            context.error(String.format("Unable to consume RabbitMQ queue: workId=%d, error=%s", workId, e.getMessage()));
            logger.error("IOException occurred: " + e.getMessage(), e);
        }
    }
}
