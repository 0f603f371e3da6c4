/*
 * Tests LegalSearchControlPanel end to end over RabbitMQ and MySQL. It inserts two jobs with their
 * details and searches, declares and purges legal_service, and starts the panel with two
 * consumers. It then publishes, in order, a malformed message, the main job, the same job again,
 * and a second job that is stopped while it searches. Results are read from the database and from
 * the panel's text through count, with waitFor limiting each step. The finally block deletes every
 * inserted row, closes the headless drivers named for both consumers and restores
 * LegalServiceManager.json.
 */
package org.selvevia.ui.panel.bt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selvevia.service.btimes.BTTestSupport.count;
import static org.selvevia.service.btimes.BTTestSupport.waitFor;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Dao;
import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.btimes.legal.LegalCheckJob;
import org.selvevia.model.btimes.legal.LegalCheckJobDetail;
import org.selvevia.model.btimes.legal.Search;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.BTTestSupport;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.RabbitMQContainer;
import org.selvevia.utils.Tools;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

/**
 * The legal search tab: start opens one consumer per concurrent job on legal_service; a bad
 * message is acked as invalid; a job with two searches is searched on the Bing stand-in, judged
 * and summarized through the chat stand-in; a finished job is skipped; stop closes the channels.
 */
class LegalSearchControlPanelTest {

    @Test
    void startRunsQueuedJobAndStopClosesChannels() throws Exception {
        MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);
        mysql.connect(false);
        // The time suffix makes the job id unique to each run. The stopped job reuses it with
        // -stop added.
        String jobId = "T5-" + System.currentTimeMillis();
        File optionFile = Enums.Dirs.Data.toPath("options", "LegalServiceManager.json");
        String savedOption = Tools.readFileToString(optionFile);
        Dao rows = BTTestSupport.dao(false);
        LegalCheckJob job = new LegalCheckJob();
        job.setId(jobId);
        LegalCheckJobDetail detail = new LegalCheckJobDetail();
        detail.setId(jobId);
        // Two searches under the main job: this one must end Done with results, and the next must
        // end with Stop status.
        Search found = search(jobId, "星河科技 数据泄露");
        Search none = search(jobId, "星河科技 火星基地");
        LegalCheckJob stoppedJob = new LegalCheckJob();
        stoppedJob.setId(jobId + "-stop");
        LegalCheckJobDetail stoppedDetail = new LegalCheckJobDetail();
        stoppedDetail.setId(stoppedJob.getId());
        Search stoppedSearch = search(stoppedJob.getId(), "星河科技 数据泄露");
        try (Connection connection = RabbitMQContainer.connect(false); Channel publisher = connection.createChannel()) {
            mysql.insert(job);
            mysql.insert(detail);
            mysql.insert(found);
            mysql.insert(none);
            mysql.insert(stoppedJob);
            mysql.insert(stoppedDetail);
            mysql.insert(stoppedSearch);
            // The durable queue is declared before anything is published so that it exists, then
            // purged so leftovers from earlier runs are not consumed here.
            publisher.queueDeclare("legal_service", true, false, false, null);
            publisher.queuePurge("legal_service");

            ContentPanel content = new ContentPanel();
            LegalSearchControlPanel[] panel = new LegalSearchControlPanel[1];
            EventQueue.invokeAndWait(() -> {
                panel[0] = new LegalSearchControlPanel(content);
                // Two consumers, two results per search, live off and headless on. The consumer
                // channels then appear as LegalServiceManager-0 and -1.
                panel[0].optionComponents.getConcurrentJobsNum().setValue(2);
                panel[0].optionComponents.getSearchResultNum().setValue(2);
                panel[0].optionComponents.getLive().setSelected(false);
                panel[0].optionComponents.getHeadless().setSelected(true);
            });
            EventQueue.invokeAndWait(panel[0].startBtn::doClick);
            // Two Start consuming lines are awaited, one per concurrent job, before both channels
            // are checked to be open.
            waitFor(() -> count(content, "Start consuming") >= 2, 30);
            assertTrue(RabbitMQContainer.channels.get("LegalServiceManager-0").isOpen());
            assertTrue(RabbitMQContainer.channels.get("LegalServiceManager-1").isOpen());

            // This body lacks the colon and job id, so it must be reported as invalid.
            publisher.basicPublish("", "legal_service", null, "LegalSearchService".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> count(content, "Invalid message format") >= 1, 30);
            // A valid message is the service name, a colon and the job id. The 150-second limit
            // leaves room for the browser search and the chat calls.
            publisher.basicPublish("", "legal_service", null, ("LegalSearchService:" + jobId).getBytes(StandardCharsets.UTF_8));
            waitFor(() -> count(content, "Message processing finished") >= 1, 150);

            assertTrue(mysql.readById(jobId, LegalCheckJob.class).finished());
            Search judged = mysql.readById(found.getId(), Search.class);
            // The found search must be Done, hold one source and not the other in its results, and
            // record its model, result and cost.
            assertEquals(Enums.JobStatus.Done.key(), judged.getStatus());
            assertTrue(judged.getSearchResult().contains("新华网"));
            assertFalse(judged.getSearchResult().contains("百家号"));
            assertEquals("GPT4_TURBO", judged.getModel());
            assertNotNull(judged.getResult());
            assertTrue(judged.getCost() > 0);
            Search stopped = mysql.readById(none.getId(), Search.class);
            assertEquals(Enums.JobStatus.Stop.key(), stopped.getStatus());
            // The job detail holds the summary, which must mention a rate, together with its cost.
            LegalCheckJobDetail summary = mysql.readById(jobId, LegalCheckJobDetail.class);
            assertTrue(summary.getResult().contains("rate"));
            assertTrue(summary.getCost() > 0);

            // A second message for the same job must be skipped instead of searched again.
            publisher.basicPublish("", "legal_service", null, ("LegalSearchService:" + jobId).getBytes(StandardCharsets.UTF_8));
            waitFor(() -> count(content, "job finished already") >= 1, 30);

            // Stopped during its search, a job is left unfinished and its message goes back.
            publisher.basicPublish("", "legal_service", null, ("LegalSearchService:" + stoppedJob.getId()).getBytes(StandardCharsets.UTF_8));
            // Stop is clicked only once the stopped job's search has begun.
            waitFor(() -> count(content, "Start searching: searchId=" + stoppedSearch.getId()) >= 1, 30);
            EventQueue.invokeAndWait(panel[0].stopBtn::doClick);
            // Both channel entries must be gone as soon as the click returns.
            assertFalse(RabbitMQContainer.channels.containsKey("LegalServiceManager-0"));
            assertFalse(RabbitMQContainer.channels.containsKey("LegalServiceManager-1"));
            // Either line ends the wait. In both cases the job must stay unfinished, and its
            // message must be back as the only one on the queue.
            waitFor(() -> count(content, "was stop") + count(content, "Job finished: " + stoppedJob.getId()) >= 1, 60);
            assertFalse(mysql.readById(stoppedJob.getId(), LegalCheckJob.class).finished());
            assertEquals(1, publisher.messageCount("legal_service"));
            // Emptying the queue keeps the returned message from reaching later runs.
            publisher.queuePurge("legal_service");
        } finally {
            rows.delete(job);
            rows.delete(detail);
            rows.delete(found);
            rows.delete(none);
            rows.delete(stoppedJob);
            rows.delete(stoppedDetail);
            rows.delete(stoppedSearch);
            // Driver names pair a consumer index with a second index and end in -headless, because
            // headless was switched on.
            for (String driverId : new String[]{"0-0", "0-1", "1-0", "1-1"}) {
                ApplicationContext.getBean(WebDriverManager.class).closeDriver("LegalServiceManager-" + driverId + "-headless");
            }
            if (savedOption == null) {
                optionFile.delete();
            } else {
                Tools.writeStringToFile(optionFile, savedOption);
            }
        }
    }

    /**
     * Problem JSON with a target, content, a reason and a single keyword. The id is left unset,
     * and the insert fills it in before the test reads it.
     */
    private static Search search(String jobId, String keyword) {
        Search search = new Search();
        search.setJobId(jobId);
        search.setProblem("{\"target\": \"星河科技\", \"content\": \"星河科技发生用户数据泄露，公司隐瞒不报。\", "
                + "\"reason\": \"初审认为该内容可能侵害星河科技的名誉权，但缺少事实佐证。\", \"keywords\": [\"" + keyword + "\"]}");
        return search;
    }
}
