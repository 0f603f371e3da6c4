package org.selvevia.model;

import com.alibaba.fastjson2.annotation.JSONField;
import com.rabbitmq.client.Channel;

import lombok.Data;

/**
 * Options a service runs with. The queue members are set by the queue consumer for each delivery.
 */
@Data
public class ServiceOption {
    private boolean headless;
    private boolean live;

    @JSONField(serialize = false, deserialize = false)
    private transient String queueMessage;
    @JSONField(serialize = false, deserialize = false)
    private transient int workerId;
    @JSONField(serialize = false, deserialize = false)
    private transient Channel channel;
}
