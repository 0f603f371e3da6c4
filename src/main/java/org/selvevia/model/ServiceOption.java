package org.selvevia.model;

import com.rabbitmq.client.Channel;

import lombok.Data;

/**
 * Options a service runs with. The queue members are set by the queue consumer for each delivery.
 */
@Data
public class ServiceOption {
    private boolean headless;
    private boolean live;

    private transient String queueMessage;
    private transient int workerId;
    private transient Channel channel;
}
