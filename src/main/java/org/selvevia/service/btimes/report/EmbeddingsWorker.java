/*
 * Generates embeddings for a batch of financial reports in the background, writes them to the
 * database, and then keeps polling for more. doInBackground starts one Resolver thread per report
 * and blocks on a latch that each thread counts down once. done then looks for up to 10 more
 * reports without embeddings and starts a new worker for them, or waits and checks again. Each
 * Resolver sends the report content to ChatGPTUtils.requestEmbeddings and stores the embeddings
 * and token count with mysql.update.
 */
package org.selvevia.service.btimes.report;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Config;
import org.selvevia.model.WebApiResult;
import org.selvevia.model.btimes.FinancialReport;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.BaseService;
import org.selvevia.utils.ChatGPTUtils;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;

public class EmbeddingsWorker extends SwingWorker<Void, Void> {

    private final ReportService reportService = ApplicationContext.getBean(ReportService.class);
    private final MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);
    /**
     * Static, so it is loaded once and shared by every worker and Resolver thread; it is passed
     * with each embeddings request.
     */
    private static final Config gptConfig = new ConfigLoader().load("service.btimes", Config.class);

    private final BaseService context;
    private final List<FinancialReport> reports;

    public EmbeddingsWorker(BaseService context, List<FinancialReport> reports) {
        this.context = context;
        this.reports = reports;
    }

    @Override
    protected Void doInBackground() throws InterruptedException {
        // An empty batch returns at once, but done still runs afterwards, so polling continues.
        if (reports.size() == 0) {
            context.positive("No more reports need generating embeddings");
            return null;
        }
        // The count equals the batch size, and each Resolver counts down once in a finally block.
        // For example, 10 reports start 10 threads, and await returns after the tenth countDown,
        // whether those threads succeeded or threw.
        CountDownLatch latch = new CountDownLatch(reports.size());
        for (FinancialReport r : reports) {
            new Thread(new Resolver(r, latch, context)).start();
        }
        latch.await();
        return null;
    }

    @Override
    protected void done() {
        context.positive("Reports embeddings list finished!\n");
        // done runs on the Swing event thread, so the checks and waits run on a new thread.
        new Thread(() -> {
            while (true) {
                // A batch is at most 10 reports. Any new worker's own done repeats this check, so
                // each batch schedules the next.
                List<FinancialReport> reports = reportService.fetchReportWithoutEmbeddings(10);
                if (reports.size() > 0) {
                    context.info("Found reports for embedding generating: " + reports.size());
                    new EmbeddingsWorker(context, reports).execute();
                    return;
                }
                context.warn("All report are completed already, wait for 10 minutes");
                // The loop ends only by starting a new worker; an empty check waits here and then
                // polls again.
                context.waitAndListenStatus(PageUtils.WaitTime.Shortest, 600);
            }
        }).start();
    }

    /**
     * One instance runs per report on its own thread, using the outer worker's mysql and
     * gptConfig.
     */
    class Resolver implements Runnable {

        private final FinancialReport report;
        private final CountDownLatch latch;
        private final BaseService context;

        Resolver(FinancialReport report, CountDownLatch latch, BaseService context) {
            this.report = report;
            this.latch = latch;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                createEmbeddings(report);
                // This line is reached only if createEmbeddings did not throw, and the message is
                // posted to the Swing event thread.
                SwingUtilities.invokeLater(() -> context.info(report.getSlug() + " finished.\n"));
            } finally {
                // Counting down in finally keeps doInBackground from waiting forever when
                // createEmbeddings throws, for example on HTML content.
                latch.countDown();
            }
        }

        private void createEmbeddings(FinancialReport report) {
            // The page number is used only in log messages.
            int page = report.getPage();
            while (true) {
                // Content containing "<html" in any letter case aborts this report with nothing
                // saved.
                if (StringUtils.containsIgnoreCase(report.getContent(), "<html")) {
                    throw new Exceptions.BusinessException("Report page content is HTML: " + report.getSlug());
                }
                WebApiResult res = ChatGPTUtils.requestEmbeddings(report.getContent(), gptConfig);
                // A null result is retried with the same content after a wait, with no retry
                // limit.
                if (res == null) {
                    context.warn(String.format("Embeddings not fetched, retry in 20 seconds: page=%d", page));
                    PageUtils.WaitTime.Long.execute();
                    continue;
                }
                String json = res.getMessage();
                // The result message holds the usage JSON, parsed into a name-to-integer map from
                // which total_tokens is read.
                Map<String, Integer> usage = JSONObject.parseObject(json, new TypeReference<HashMap<String, Integer>>() {
                });
                int tokens = usage.get("total_tokens");
                List<Float> list = Tools.embeddingStringToFloatList(res.getData());
                context.info(String.format("Received embeddings: page=%d, total tokens=%d", page, tokens));
                // A null list means the data could not be converted; this is logged as an error
                // and not retried.
                if (list != null) {
                    report.setEmbeddings(list);
                    report.setTokens(tokens);
                    mysql.update(report, FinancialReport.class, context);
                    break;
                }
                context.error(String.format("Unable to create embeddings: page=%d", page));
                break;
            }
        }
    }

}
