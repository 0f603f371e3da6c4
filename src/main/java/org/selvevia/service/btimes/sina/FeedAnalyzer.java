/*
 * Asks an AI model to judge the sentiment, insult, legality and relevance of stored feeds about
 * one company, then saves the verdicts on each feed row. run connects the database, sets the
 * reviewer persona on the option, initialises the AI helper and analyzes the fixed company id
 * 2003. analyzeCompany pulls batches of unanalyzed feeds, and analyzeList runs one background
 * worker per feed and waits for all of them. performAnalyze makes the AI request and writes the
 * result. Batches run one after another, while the feeds within a batch run in parallel.
 */
package org.selvevia.service.btimes.sina;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingWorker;

import org.selvevia.database.MySQLDBManager;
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
    public <T extends ServiceOption> void run(T option) {
        this.mysql.connect(option.isLive());
        this.option = (AIWriterOption) option;
        this.option.setCharacter("你是一位自媒体平台的内容审核人员");
        this.aiHelper.init(this, this.option);
        int companyId = 2003;
        analyzeCompany(companyId);
    }

    private void analyzeCompany(int companyId) {
        LegalCompany company = mysql.readById(companyId, LegalCompany.class);
        int num = option.getConcurrentJobsNum();
        // Each pass re-reads page 1 (size = job count) of unanalyzed feeds; a row leaves the
        // result once it is saved as analyzed or has been tried in an earlier pass.
        Cnd cnd = Cnd.where("companyId", "=", companyId).and("analyzed", "=", 0);
        cnd.limit(1, num);
        for (; ; ) {
            listenStatus();
            List<Feed> feeds = mysql.query(Feed.class, cnd, this);
            // The loop ends only when no unanalyzed, untried feed remains for the company.
            if (feeds.isEmpty()) return;
            listenStatus();
            analyzeList(feeds, company);
            for (Feed feed : feeds) {
                // Every fetched id is excluded, including feeds whose analysis failed, so each
                // feed is tried at most once per run. With 3 jobs and a first batch of ids 5, 6
                // and 7, the next query adds id <> 5, id <> 6 and id <> 7.
                cnd.and("id", "<>", feed.getId());
            }
        }
    }

    private void analyzeList(List<Feed> feeds, LegalCompany company) {
        int size = feeds.size();
        // Counted down in finally, so await returns even when a feed's analysis throws.
        CountDownLatch latch = new CountDownLatch(size);
        for (int i = 0; i < size; i++) {
            Feed feed = feeds.get(i);
            // Copied into an effectively final local for the anonymous worker. The logged position
            // is zero-based, so the first of 3 feeds shows (0/3).
            int index = i;
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    try {
                        listenStatus();
                        info(String.format("Analyzing feed: %s(%d/%d)", feed.getTitle(), index, size));
                        performAnalyze(feed, company);
                        info(String.format("Analyzed feed: %s(%d/%d)", feed.getTitle(), index, size));
                    } catch (Exception e) {
                        info(String.format("Fail feed: %s(%d/%d), err=%s", feed.getTitle(), index, size, e.getMessage()));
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

    private void performAnalyze(Feed feed, LegalCompany company) {
        // Starts from the messages the option generates and appends one user prompt that holds the
        // company name three times plus the feed's title and summary.
        List<GPTMessage> messages = option.generateAIMessages();
        String content = String.format("下面是一篇文章的标题和摘要，描述的对象可能是%s公司，请分析标题和摘要，作如下分析和判断：" +
                "1. 情感倾向(sentiment=Positive|Negative|Neutral)，" +
                "2. 是否存在丑化、贬低、唱衰、误导、以偏概全、侮辱性、损害%s公司的名誉等侵权用语(insult=true|false)，" +
                "3. 是否存在违法违规的表述(illegal=true|false)，" +
                "4. 标题和摘要描述的对象是否为“%s”公司(related=true|false)，" +
                "5. 说明上述情感倾向、侵权或违法违规的判断理由和依据(reason)。结果用json格式返回：```json" +
                "{\"sentiment\":\"Positive|Negative|Neutral\",\"insult\":true|false,\"illegal\":true|false,\"related\":true|false,\"reason\":\"string\"}" +
                "```。请用中文回答。\n标题：%s\n摘要：%s", company.getName(), company.getName(), company.getName(), feed.getTitle(), feed.getSummary());
        messages.add(new GPTMessage("user", content));
        AIResultInterface result = aiHelper.requestAIService(Enums.StorageCategory.AIAnswer, messages, option);
        // Only the JSON text extracted from the reply's markdown is parsed below.
        String text = Tools.extractJsonFromMarkdown(result.message());
        try {
            // These bookkeeping fields are set before parsing, so they are saved even when the
            // reply has no usable JSON object.
            feed.setAnalyzed(true);
            AIUsage usage = result.usageData();
            feed.setCost(Tools.calcAIUsageCost(usage));
            feed.setAiUsage(JSONObject.toJSONString(usage));
            feed.setAiResult(JSONObject.toJSONString(result));
            JSONObject object = JSONObject.parseObject(text);
            // On a null parse result the row is still saved as analyzed, with cost and raw result
            // but no verdict fields.
            if (object != null) {
                feed.setSentiment(Enums.Sentiment.parse(object.getString("sentiment")));
                feed.setInsult(object.getBoolean("insult"));
                feed.setIllegal(object.getBoolean("illegal"));
                feed.setRelated(object.getBoolean("related"));
                feed.setReason(object.getString("reason"));
            }
            mysql.update(feed, Feed.class);
            success("Updated feed: " + feed.getTitle() + ", " + result.message());
        } catch (JSONException e) {
            // A JSONException skips the update, so the feed stays unanalyzed until a later run.
            error(e.getMessage());
        }
        // Logs the cost of this one request, whether or not the update ran.
        warn(String.format("Total cost: %f", Tools.calcAIUsageCost(result.usageData())));
    }
}
