/*
 * Handles topic and group administration messages of the form "action:id" by calling, through
 * reflection, the public method named after the action with its first letter lowercased, e.g.
 * "CreateTopic:42" calls createTopic("42"). Each action reads a FeedTopic or LegalCompany row and
 * compares its platform id with 0 to decide whether to skip, create or update. It then calls
 * QingboUtils and saves any new platform id back to the row. Creating or updating a topic also
 * queues a FeedCrawler message, ending in ":1" for a full crawl or ":0" for a latest-only crawl.
 * stopConcurrentTasks clears the running flag and closes this profile's queue connections.
 */
package org.selvevia.service.btimes.pubopinion;

import com.google.inject.Inject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.legal.LegalCompany;
import org.selvevia.model.btimes.pubopinion.FeedTopic;
import org.selvevia.service.BaseService;
import org.selvevia.utils.QingboUtils;
import org.selvevia.utils.RabbitMQContainer;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicManager extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(TopicManager.class);

    @Inject
    private MySQLDBManager mysql;

    @Override
    public void run(ServiceOption option) {
        mysql.connect();
        startDriver();
        QingboUtils.access(this, driver);
        String message = option.getQueueMessage();
        String[] parts = StringUtils.split(message, ":");
        if (parts.length != 2) {
            error(String.format("Invalid message format: message=%s", message));
            return;
        }
        manageTopic(parts[0], parts[1]);
    }

    /**
     * getMethod finds only public methods taking one String, inherited ones included. An unknown
     * action fails with NoSuchMethodException. An exception thrown inside the action arrives
     * wrapped in InvocationTargetException, and every such failure is rethrown as a
     * RuntimeException.
     */
    private void manageTopic(String action, String id) {
        try {
            Method method = this.getClass().getMethod(Tools.lcFirst(action), String.class);
            method.invoke(this, id);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public void createTopic(String idText) {
        int id = NumberUtils.toInt(idText);
        // 获取对应 topic，并且准备更新 topic id
        FeedTopic topic = mysql.readById(id, FeedTopic.class, this);
        // A topic that already has a platform id is left alone, and no crawl message is queued for
        // it.
        if (topic.getPlatformTopicId() > 0) {
            warn("Topic platform ID seems exists already, skip creating: " + topic);
            return;
        }
        LegalCompany company = mysql.readById(topic.getCompanyId(), LegalCompany.class, this);
        int topicId = QingboUtils.createTopic(company, topic, this);
        topic.setPlatformTopicId(topicId);
        mysql.update(topic, FeedTopic.class, this);
        success("Topic created: " + topic);
        // 推送全量采集任务到 FeedCrawler 队列
        try {
            // The queue is declared durable, not exclusive and not auto-deleted before publishing,
            // so it exists even if no consumer has declared it yet. The empty exchange name routes
            // by queue name.
            option.getChannel().queueDeclare(Enums.RabbitMQ_Queue.FeedCrawler.name(), true, false, false, null);
            // The ":1" suffix makes FeedCrawler crawl every preset range.
            String message = topic.getId() + ":1";
            option.getChannel().basicPublish("", Enums.RabbitMQ_Queue.FeedCrawler.name(), null, message.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void updateTopic(String idText) {
        int id = NumberUtils.toInt(idText);
        FeedTopic topic = mysql.readById(id, FeedTopic.class, this);
        // A topic without a platform id is handed to createTopic, which rereads the row and queues
        // a full crawl instead of a latest-only one.
        if (topic.getPlatformTopicId() == 0) {
            warn("Topic platform ID seems not exists yet, start creating: " + topic);
            createTopic(idText);
            return;
        }
        LegalCompany company = mysql.readById(topic.getCompanyId(), LegalCompany.class, this);
        QingboUtils.updateTopic(company, topic, this);
        success("Topic updated: " + topic);
        // 推送最新数据采集任务到 FeedCrawler 队列
        try {
            option.getChannel().queueDeclare(Enums.RabbitMQ_Queue.FeedCrawler.name(), true, false, false, null);
            // The ":0" suffix makes FeedCrawler crawl only from shortly before the newest stored
            // feed up to the present.
            String message = topic.getId() + ":0";
            option.getChannel().basicPublish("", Enums.RabbitMQ_Queue.FeedCrawler.name(), null, message.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteTopic(String idText) {
        int id = NumberUtils.toInt(idText);
        FeedTopic topic = mysql.readById(id, FeedTopic.class, this);
        // Only the remote topic is deleted; the database row and its platform id are left as they
        // are.
        if (topic.getPlatformTopicId() == 0) {
            warn("Topic platform ID seems not exists yet, skip deleting: " + topic);
            return;
        }
        QingboUtils.deleteTopic(topic, this);
        success("Topic deleted: " + topic);
    }

    public void createGroup(String idText) {
        int id = NumberUtils.toInt(idText);
        LegalCompany company = mysql.readById(id, LegalCompany.class, this);
        // The same skip rule as createTopic, applied to the company's group id.
        if (company.getPlatformGroupId() > 0) {
            warn("Topic group platform ID seems exists already, skip creating: " + company);
            return;
        }
        int groupId = QingboUtils.createTopicGroup(company, this);
        company.setPlatformGroupId(groupId);
        mysql.update(company, LegalCompany.class, this);
        success("Topic group created: " + company);
    }

    public void updateGroup(String idText) {
        int id = NumberUtils.toInt(idText);
        LegalCompany company = mysql.readById(id, LegalCompany.class, this);
        // A company without a group id is sent to createGroup, which reads the row again itself.
        if (company.getPlatformGroupId() == 0) {
            warn("Topic group platform ID seems not exists yet, start creating: " + company);
            createGroup(idText);
            return;
        }
        QingboUtils.updateTopicGroup(company, this);
        success("Topic group updated: " + company);
    }

    public void deleteGroup(String idText) {
        int id = NumberUtils.toInt(idText);
        LegalCompany company = mysql.readById(id, LegalCompany.class, this);
        // Removes only the remote group; the company row keeps its stored group id.
        if (company.getPlatformGroupId() == 0) {
            warn("Topic group platform ID seems not exists yet, skip deleting: " + company);
            return;
        }
        QingboUtils.deleteTopicGroup(company, this);
        success("Topic group deleted: " + company);
    }

    @Override
    public void stopConcurrentTasks() {
        // Clearing the running flag comes first, and the profile's channels are closed afterwards.
        getRunning().set(false);
        // 关闭当前 profile 的消息队列 channel/connection
        RabbitMQContainer.closeByProfile(getProfile());
    }

}
