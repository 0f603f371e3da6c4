/*
 * Imports financial report PDFs into the database as paragraphs in background batches, then polls
 * for more unresolved items. doInBackground starts one Resolver thread per item and waits on a
 * latch that each thread counts down in a finally block. done looks for up to 10 unresolved items
 * and starts a new worker for them, or waits and checks again. Each Resolver marks its item as in
 * resolving unless it is occupied, and skips items that an ActionLog marker or existing report
 * rows show as already imported. Otherwise it splits the PDF into paragraphs, saves each one, and
 * then writes the import ActionLog.
 */
package org.selvevia.service.btimes.report;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.btimes.FinancialReportItem;
import org.selvevia.model.btimes.PDFParagraph;
import org.selvevia.model.btimes.Stock;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.BaseService;
import org.selvevia.utils.PDFUtils;
import org.selvevia.utils.PageUtils;

public class ReportResolveWorker extends SwingWorker<Void, Void> {

    private final ReportService reportService = ApplicationContext.getBean(ReportService.class);
    private final MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);

    private final BaseService context;
    private final List<FinancialReportItem> items;

    public ReportResolveWorker(BaseService context, List<FinancialReportItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    protected Void doInBackground() throws InterruptedException {
        if (items.size() == 0) {
            context.positive("No more reports need resolving");
            return null;
        }
        // With 10 items, 10 threads start, and await returns only after all 10 have counted down,
        // including threads that threw.
        CountDownLatch latch = new CountDownLatch(items.size());
        for (FinancialReportItem i : items) {
            new Thread(new Resolver(i, latch, context)).start();
        }
        latch.await();
        return null;
    }

    /**
     * Runs on the Swing event thread, so the checks and waits run on a new thread. That thread ends
     * as soon as a new batch is started; otherwise it waits and checks again.
     */
    @Override
    protected void done() {
        context.positive("Resolving list finished!\n");
        new Thread(() -> {
            while (true) {
                // Any new worker's done repeats this loop, so each batch schedules the next.
                List<FinancialReportItem> items = reportService.fetchUnresolvedItems(10);
                if (items.size() > 0) {
                    context.info("Found items for resolving: " + items.size());
                    new ReportResolveWorker(context, items).execute();
                    return;
                }
                context.warn("All items are resolved already, wait for 10 minutes");
                context.waitAndListenStatus(PageUtils.WaitTime.Shortest, 600);
            }
        }).start();
    }

    class Resolver implements Runnable {

        private final FinancialReportItem item;
        private final CountDownLatch latch;
        private final BaseService context;

        Resolver(FinancialReportItem item, CountDownLatch latch, BaseService context) {
            this.item = item;
            this.latch = latch;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                Stock stock = reportService.fetchStock(item.getStockCode());
                item.setStock(stock);
                execute(item);
                // This runs only when the item was handled without an exception; the message is
                // posted to the Swing event thread.
                SwingUtilities.invokeLater(() -> context.positive(item.reportKey() + " finished.\n"));
            } finally {
                latch.countDown();
            }
        }

        private void execute(FinancialReportItem item) {
            if (item == null) {
                return;
            }
            // An occupied item is skipped without being marked resolved, so it stays unresolved.
            if (reportService.occupiedResolving(item)) {
                context.warn("Skip report resolving due to occupied: " + item.reportKey());
                return;
            }
            // The item is marked as in resolving before any lookup or PDF work starts.
            reportService.setInResolving(item);
            Stock stock = reportService.fetchStock(item.getStockCode());
            item.setStock(stock);
            resolve(item);
        }

        private void resolve(FinancialReportItem item) {
            // Two ActionLog markers are checked in order, the Milvus import and then the report
            // import. If either exists, the item is marked resolved and saved, and no PDF is read.
            String milvusImportKey = "MilvusDB-imported-" + item.reportKey();
            ActionLog milvusLog = mysql.readById(milvusImportKey, ActionLog.class, context);
            if (milvusLog != null) {
                context.warn(String.format("Skip report item due to imported to MilvusDB already: %s", item.desc()));
                item.setResolved(true);
                mysql.update(item, FinancialReportItem.class, context);
                return;
            }
            String reportImportKey = "FinancialReport-imported-" + item.reportKey();
            ActionLog reportLog = mysql.readById(reportImportKey, ActionLog.class, context);
            if (reportLog != null) {
                context.warn(String.format("Skip report item due to imported to report DB already: %s", item.desc()));
                item.setResolved(true);
                mysql.update(item, FinancialReportItem.class, context);
                return;
            }
            // When report rows already exist but no import log does, the log is written first. Any
            // later pass over this item then stops at the report-import check above.
            if (reportService.reportInDB(item)) {
                context.warn(String.format("Skip report item due to exists in DB: %s", item.desc()));
                mysql.save(new ActionLog(reportImportKey), ActionLog.class, context);
                item.setResolved(true);
                mysql.update(item, FinancialReportItem.class, context);
                return;
            }
            File pdfFile = item.filePath();
            // A missing PDF returns without marking the item resolved, so the item remains
            // unresolved.
            if (!pdfFile.exists()) {
                context.warn("Report file not exists: " + pdfFile.getAbsolutePath());
                return;
            }
            List<PDFParagraph> list = PDFUtils.toTexts(pdfFile);
            // The counter is zero-based, so 3 paragraphs log 0/3, 1/3 and 2/3.
            int i = 0, total = list.size();
            for (PDFParagraph p : list) {
                context.info(String.format("Saving report (%s) page: %d/%d", item.reportKey(), i++, total));
                reportService.saveParagraph(item, p);
            }
            // The log is written only after every paragraph is saved, and the item is not set
            // resolved here. If the item comes up again, the report-import check above marks it
            // resolved.
            mysql.save(new ActionLog(reportImportKey), ActionLog.class, context);
        }
    }

}
