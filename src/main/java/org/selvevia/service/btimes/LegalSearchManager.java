/*
 * Consumes messages from the durable RabbitMQ queue legal_check_search and runs a
 * LegalSearchService for each one, then acks, requeues or drops the message depending on how that
 * run ended. run prepares the option, database and AI helper, loads the official source list and
 * then starts one consumer per concurrent job, each on its own channel. The running and pending
 * flags are shared by every consumer and every LegalSearchService, so pause, resume and stop reach
 * work already in progress. The connection must be taken from RabbitMQContainer before
 * startConcurrentTasks, because the consumers open their channels on it.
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
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.crawler.LegalSearchService;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.ConcurrentServiceContainer;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.RabbitMQContainer;
import org.selvevia.utils.Tools;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegalSearchManager extends BTService {
    private static final Logger logger = LoggerFactory.getLogger(LegalSearchManager.class);
    private static final String QUEUE_NAME = "legal_check_search";

    @Inject
    public WebDriverManager webDriverManager;

    @Inject
    public MySQLDBManager mysql;

    public static Connection connection;

    /**
     * Static and concurrent because it is filled once per run and read by LegalSearchService
     * instances on several consumer threads; being a set, loading the file again adds no
     * duplicates.
     */
    private static Set<String> officialSources = new ConcurrentHashSet<>();

    public AIWriterOption option;
    public AIHelper aiHelper = ApplicationContext.getBean(AIHelper.class);

    /**
     * When false, newly delivered messages are skipped without being processed;
     * stopConcurrentTasks clears it before closing anything.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Only set and cleared here; it is passed on to each LegalSearchService, which decides what
     * pausing means.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);
    /**
     * Keys of the form profile-workId added by each consumer's constructor, so stopConcurrentTasks
     * can close exactly this manager's channels.
     */
    private final Set<String> channels = new ConcurrentHashSet<>();
    private ExecutorService executorService = null;

    @Override
    public <T extends ServiceOption> void run(T option) {
        // 获取法律文书，进行处理
        singleTask = false;
        this.option = (AIWriterOption) option;
        Enums.BestModel.parseFromOption(this.option);
        this.option.setZhLang(true);
        mysql.connect();
        aiHelper.init(this);

        start();
        loadOfficialSources();
        // Must come before startConcurrentTasks, since startConsumers calls
        // connection.createChannel.
        connection = RabbitMQContainer.connection;
        startConcurrentTasks();
    }

    private void startConsumers() {
        for (int i = 0; i < option.getConcurrentJobsNum(); ++i) {
            try {
                // Channel numbers start at 1, so with three jobs channels 1, 2 and 3 are opened.
                Channel channel = connection.createChannel(i + 1);
                // Prefetch equals the job count, so with three jobs each channel may hold up to
                // three unacknowledged messages.
                channel.basicQos(option.getConcurrentJobsNum());
                executorService.submit(new RabbitMQConsumer(channel, running, pending, i, this));
            } catch (Exceptions.BusinessException | IOException e) {
                error("Fail to start consumer thread: " + i + ", " + e.getMessage());
            }
        }
    }

    @Override
    public void pauseConcurrentTasks() {
        pending.set(true);
    }

    @Override
    public void resumeConcurrentTasks() {
        pending.set(false);
    }

    @Override
    public void stopConcurrentTasks() {
        // Cleared first so messages delivered while shutting down return early instead of starting
        // new work.
        running.set(false);
        RabbitMQContainer.closeChannels(channels.toArray(new String[0]));

        executorService.shutdown();
        try {
            // Running jobs get 60 seconds to finish before the threads are interrupted by
            // shutdownNow.
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void startConcurrentTasks() {
        running.set(true);
        executorService = ConcurrentServiceContainer.create(getProfile(), option.getConcurrentJobsNum());
        startConsumers();
        // The hook runs stopConcurrentTasks when the JVM exits, so channels are closed and workers
        // stopped there too.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopConcurrentTasks));
    }

    private static class RabbitMQConsumer implements Runnable {

        private final AtomicBoolean running;
        private final AtomicBoolean pending;
        private final int workId;
        private Channel channel;
        private LegalSearchManager context;

        RabbitMQConsumer(Channel channel, AtomicBoolean running, AtomicBoolean pending, int workId, LegalSearchManager context) {
            this.running = running;
            this.pending = pending;
            this.workId = workId;
            this.context = context;

            this.channel = channel;
            try {
                // Declares the queue as durable, not exclusive and not auto-deleted; if it already
                // exists with these settings, declaring it again changes nothing.
                this.channel.queueDeclare(QUEUE_NAME, true, false, false, null);
                this.channel.addShutdownListener(cause -> {
                    context.error(String.format("Channel shutdown: workId=%d, error=%s", workId, cause.getMessage()));
                    logger.error("error: ", cause);
                });
                // Same string as the consumer tag built in startConsuming, so one key identifies
                // both the channel and its consumer.
                String channelKey = context.getProfile() + "-" + workId;
                context.channels.add(channelKey);
                RabbitMQContainer.channels.put(channelKey, this.channel);
            } catch (IOException e) {
                String message = String.format("Unable to consume RabbitMQ queue: workId=%d, error=%s", workId, e.getMessage());
                context.error(message);
                logger.error(message, e);
                // Thrown to startConsumers, which catches it and skips submitting this consumer.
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
                    // Keeps only the latest delivery tag per consumer tag; each new message
                    // overwrites it.
                    RabbitMQContainer.deliveryTags.put(consumerTag, deliveryTag);

                    String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                    // The message is neither acked nor rejected here, so it stays unacknowledged
                    // until its channel closes, at which point RabbitMQ puts it back on the queue.
                    if(!running.get()) {
                        return;
                    }
                    context.info(String.format("Received message: deliveryTag=%d, message=%s, consumer=%s", deliveryTag, message, consumerTag));

                    try {
                        new LegalSearchService(context, running, pending, officialSources)
                                .run(message, workId);
                        context.positive(String.format("Message processing finished: deliveryTag=%d, message=%s, consumer=%s", deliveryTag, message, consumerTag));
                        // Ack only after the service returns normally, so a crash during
                        // processing leaves the message to be redelivered.
                        channel.basicAck(deliveryTag, false);
                    } catch (org.selvevia.model.Exceptions.JobStopException e) {
                        // A stopped job is acked, so it is removed from the queue rather than
                        // redelivered.
                        channel.basicAck(deliveryTag, false);
                        context.warn(e.getMessage());
                    } catch (org.selvevia.model.Exceptions.JobFailException e) {
                        context.error(String.format("Job [deliveryTag=%d, message=%s, consumer=%s] fail due to: %s, requeue the job",
                                deliveryTag,
                                message,
                                consumerTag,
                                e.getMessage()));
                        // requeue=true puts the message back on the queue for another attempt.
                        channel.basicReject(deliveryTag, true);
                    } catch (org.selvevia.model.Exceptions.StopRunningException e) {
                        context.error(String.format("Job [deliveryTag=%d, message=%s, consumer=%s] was stop, requeue the job",
                                deliveryTag, message, consumerTag));
                        channel.basicReject(deliveryTag, true);
                    } catch (Exception e) {
                        // Any other failure is rejected without requeue, so it is not redelivered
                        // at once.
                        context.error(String.format("Job [deliveryTag=%d, message=%s, consumer=%s] error: %s",
                                deliveryTag, message, consumerTag, e.getMessage()));
                        channel.basicReject(deliveryTag, false);
                    }
                };

                // 定义取消回调
                CancelCallback cancelCallback = consumerTag -> context.warn(" [x] Cancelled '" + consumerTag + "'");

                String consumerTag = context.getProfile() + "-" + workId;
                context.info("Start consuming: consumerTag=" + consumerTag);
                // autoAck is false so the callbacks above decide each message's fate; basicConsume
                // returns at once and deliveries arrive on the client's own dispatch threads, so
                // this runnable finishes quickly.
                channel.basicConsume(QUEUE_NAME, false, consumerTag, deliverCallback, cancelCallback);
            } catch (IOException e) {
                // The error is logged and not rethrown, so this worker simply ends without
                // consuming.
                handleIOException(e);
            }
        }

        private void handleIOException(IOException e) {
            context.error(String.format("Unable to consume RabbitMQ queue: workId=%d, error=%s", workId, e.getMessage()));
            logger.error("IOException occurred: " + e.getMessage(), e);
        }
    }

    private void loadOfficialSources() {
        // Reads the config file one entry per line into the shared set.
        var file = Enums.Dirs.Config.toPath("official-news-sources.txt");
        var lines = Tools.readFileToList(file);
        officialSources.addAll(lines);
    }
}
