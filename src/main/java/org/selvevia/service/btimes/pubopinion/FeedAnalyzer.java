/*
 * Asks an AI service to judge the stored feeds of one company for sentiment, insulting wording,
 * illegal statements and whether they concern that company, and writes the verdict back to each
 * feed. run connects, sets the reviewer persona on the option, initialises the AI helper with that
 * option and analyzes a fixed company id. analyzeCompany reads batches of at most the concurrent
 * job count. analyzeList runs one SwingWorker per feed and waits for all of them. performAnalyze
 * builds the prompt, calls the service and saves the parsed answer.
 */
package org.selvevia.service.btimes.pubopinion;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingWorker;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.AIParam;
import org.selvevia.model.AIResultInterface;
import org.selvevia.model.AIUsage;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.legal.LegalCompany;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.model.chatgpt.GPTMessage;
import org.selvevia.service.btimes.AIHelper;
import org.selvevia.service.btimes.BTService;
import org.selvevia.utils.Tools;
import org.nutz.dao.Cnd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedAnalyzer extends BTService {
    private static final Logger logger = LoggerFactory.getLogger(FeedAnalyzer.class);

    @Inject
    private MySQLDBManager mysql;
    private AIWriterOption option;
    @Inject
    private AIHelper aiHelper;

    @Override
    public void run(ServiceOption option) {
        mysql.connect();
        this.option = (AIWriterOption) option;
        // Set before aiHelper.init, so the option handed to the helper already carries the
        // persona.
        this.option.setCharacter("你是一位自媒体平台的内容审核人员");
        aiHelper.init(this, this.option);
        int companyId = 2003;
        analyzeCompany(companyId);
    }

    private void analyzeCompany(int companyId) {
        LegalCompany company = mysql.readById(companyId, LegalCompany.class);
        int num = option.getConcurrentJobsNum();
        // The same query is reused every round and always reads the first page: analyzed feeds
        // leave the filter, and each round's feeds are left out of the later rounds.
        Cnd cnd = Cnd.where("companyId", "=", companyId)
                .and("analyzed", "=", 0);
        cnd.limit(1, num);
        while (true) {
            listenStatus();
            List<Feed> feeds = mysql.query(Feed.class, cnd, this);
            // Returns once no unanalyzed feed remains. A feed whose analysis fails before its
            // update is saved stays unanalyzed until a later run.
            if (feeds.isEmpty()) {
                return;
            }

            listenStatus();

            analyzeList(feeds, company);
            // The condition gains one exclusion per analyzed feed and never sheds any; with a
            // batch size of 10, three rounds leave 30 id exclusions in the query.
            for (Feed feed : feeds) {
                cnd.and("id", "<>", feed.getId());
            }
        }

    }

    /**
     * Indexes start at 0, so a batch of 10 logs 0/10 through 9/10. The latch is counted down in
     * finally, so a feed that throws is logged and never blocks the wait. Exceptions are not
     * rethrown.
     */
    private void analyzeList(List<Feed> feeds, LegalCompany company) {
        int size = feeds.size();
        CountDownLatch latch = new CountDownLatch(size);

        for (int i = 0; i < size; i++) {
            Feed feed = feeds.get(i);
            final int index = i;
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    try {
                        listenStatus();
                        info(String.format("Analyzing feed: %s(%d/%d)",
                                feed.getNewsTitle(), index, size));
                        performAnalyze(feed, company);
                        info(String.format("Analyzed feed: %s(%d/%d)",
                                feed.getNewsTitle(), index, size));
                    } catch (Exception e) {
                        info(String.format("Fail feed: %s(%d/%d), err=%s",
                                feed.getNewsTitle(), index, size, e.getMessage()));
                        logger.error("Fail feed: {}", e.getMessage(), e);
                    } finally {
                        latch.countDown();
                    }
                    return null;
                }
            }.execute();

        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.error("Error: ", e);
        }
    }

    /**
     * Each call takes a fresh message list from the option. The prompt names the company three
     * times, asks for sentiment, insult, illegal, related and reason as JSON in a fenced block,
     * and ends with the feed's title and digest.
     */
    private void performAnalyze(Feed feed, LegalCompany company) {
        List<GPTMessage> messages = option.generateAIMessages();

        String content = String.format(
                "下面是一篇文章的标题和摘要，描述的对象可能是%s公司，请分析标题和摘要，作如下分析和判断：" +
                        "1. 情感倾向(sentiment=Positive|Negative|Neutral)，" +
                        "2. 是否存在丑化、贬低、唱衰、误导、以偏概全、侮辱性、损害%s公司的名誉等侵权用语(insult=true|false)，" +
                        "3. 是否存在违法违规的表述(illegal=true|false)，" +
                        "4. 标题和摘要描述的对象是否为“%s”公司(related=true|false)，" +
                        "5. 说明上述情感倾向、侵权或违法违规的判断理由和依据(reason)。" +
                        "结果用json格式返回：```json{\"sentiment\":\"Positive|Negative|Neutral\"," +
                        "\"insult\":true|false,\"illegal\":true|false," +
                        "\"related\":true|false,\"reason\":\"string\"}```。请用中文回答。\n" +
                        "标题：%s\n" +
                        "摘要：%s",
                company.getName(), company.getName(), company.getName(),
                feed.getNewsTitle(), feed.getNewsDigest());

        messages.add(new GPTMessage("user", content));

        AIParam param = AIParam.initParam(true, -1, option);
        AIResultInterface result = aiHelper.requestAIService(
                Enums.StorageCategory.AIAnswer, messages, param);

        // The prompt asks for the answer inside a json code block, so the JSON is pulled out of
        // the markdown before parsing.
        String text = Tools.extractJsonFromMarkdown(result.message());
        try {
            // The analyzed flag and usage fields are set before parsing. If parseObject returns
            // null, the feed is still saved as analyzed, with cost and raw result but no verdict.
            // A JSONException skips the update, so the stored feed stays unanalyzed.
            feed.setAnalyzed(true);
            AIUsage usage = result.usageData();
            feed.setCost(Tools.calcAIUsageCost(usage));
            feed.setAiUsage(JSONObject.toJSONString(usage));
            feed.setAiResult(JSONObject.toJSONString(result));
            JSONObject object = JSONObject.parseObject(text);
            if (object != null) {
                feed.setSentiment(Enums.Sentiment.parse(object.getString("sentiment")));
                feed.setInsult(object.getBoolean("insult"));
                feed.setIllegal(object.getBoolean("illegal"));
                feed.setRelated(object.getBoolean("related"));
                feed.setReason(object.getString("reason"));
            }
            mysql.update(feed, Feed.class);
            success("Updated feed: " + feed.getNewsTitle() + ", " + result.message());
        } catch (JSONException e) {
            error(e.getMessage());
        }
        // Logged whether or not the update succeeded, since the service was called either way.
        warn(String.format("Total cost: %f", Tools.calcAIUsageCost(result.usageData())));
    }

}
