/*
 * Reads financial report data from MySQL through the injected manager, building a Nutz condition
 * for each query. Report rows are keyed by stock code, year, time unit and page, and a page is
 * split into ordered parts, so page text is rebuilt by joining its parts; parts holding HTML are
 * reduced to plain text with Jsoup. Several lookups wrap their query in a loop that logs a
 * DaoException, waits and tries again until the query succeeds. Other methods find analysis logs
 * and stored articles by matching id patterns, list stocks by type, and select report items still
 * to be resolved or analyzed.
 */
package org.selvevia.service.btimes;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Enums;
import org.selvevia.model.Storage;
import org.selvevia.model.btimes.Article;
import org.selvevia.model.btimes.FinancialReport;
import org.selvevia.model.btimes.FinancialReportItem;
import org.selvevia.model.btimes.Requirement;
import org.selvevia.model.btimes.Stock;
import org.selvevia.utils.PageUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.nutz.dao.Cnd;
import org.nutz.dao.DaoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReportService {

    /**
     * Used by the retrying lookups to record each failed attempt before they wait.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportService.class);

    /**
     * Filled by Guice field injection; every query in this class goes through it.
     */
    @Inject
    private MySQLDBManager mysql;

    /**
     * 获取财报页面内容, 按 part 顺序拼接
     *
     * @param report 提供股票代码、年份、周期与页码
     */
    String fetchReportPageContent(FinancialReport report) {
        // Matches every part of one page. Ordering by part ascending restores the page's text
        // order, each part is followed by a newline, and no matching rows yields an empty string.
        Cnd cnd = Cnd.where("stockCode", "=", report.getStockCode())
                .and("year", "=", report.getYear())
                .and("unit", "=", report.getUnit().name())
                .and("page", "=", report.getPage());
        cnd.orderBy("part", "ASC");

        List<FinancialReport> reportList = mysql.query(FinancialReport.class, cnd);
        StringBuilder sb = new StringBuilder();
        for (FinancialReport rep : reportList) {
            sb.append(rep.getContent()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns the first row with this slug, or null when none match.
     */
    FinancialReport fetchReport(String slug) {
        Cnd cnd = Cnd.where("slug", "=", slug);
        List<FinancialReport> list = mysql.query(FinancialReport.class, cnd);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 获取第一个
     * 通过: slug 前缀 + "-0" 搜索
     */
    FinancialReport fetchFirstReport(String slug) {
        // Drops the last dash segment and appends -0, so 'x-2022-annual-3' becomes
        // 'x-2022-annual-0'; a slug without a dash is kept whole, so 'abc' becomes 'abc-0'.
        slug = StringUtils.substringBeforeLast(slug, "-");
        Cnd cnd = Cnd.where("slug", "=", slug + "-0");
        List<FinancialReport> list = mysql.query(FinancialReport.class, cnd);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    List<FinancialReport> fetchReports(List<String> slugs) {
        Cnd cnd = Cnd.where("slug", "in", slugs);
        return mysql.query(FinancialReport.class, cnd);
    }


    /**
     * Retries without limit: a DaoException is logged, a long wait follows, then the query runs
     * again, while other exceptions propagate. Returns the first report for the item's stock, year
     * and unit, or null when there is none.
     */
    FinancialReport fetchReport(FinancialReportItem item) {
        while (true) {
            try {
                List<FinancialReport> reports = fetchReports(item.getStock().getStockCode(), item.getYear(),
                        item.getUnit());
                return reports.size() == 0 ? null : reports.get(0);
            } catch (DaoException e) {
                logger.error("Unable to fetch report: ", e);
                PageUtils.WaitTime.Long.execute();
            }
        }
    }

    /**
     * Uses the same endless retry as the single-report lookup, but returns every matching row.
     */
    List<FinancialReport> fetchReports(FinancialReportItem item) {
        while (true) {
            try {
                return fetchReports(item.getStock().getStockCode(), item.getYear(), item.getUnit());
            } catch (DaoException e) {
                logger.error("Unable to fetch report: ", e);
                PageUtils.WaitTime.Long.execute();
            }
        }
    }

    /**
     * Runs the same retrying query, keyed from an existing report's stock code, year and unit.
     */
    List<FinancialReport> fetchReports(FinancialReport report) {
        while (true) {
            try {
                return fetchReports(report.getStockCode(), report.getYear(), report.getUnit());
            } catch (DaoException e) {
                logger.error("Unable to fetch report: ", e);
                PageUtils.WaitTime.Long.execute();
            }
        }
    }

    /**
     * Shared query behind the three retrying lookups; the unit is matched by its enum name.
     */
    private List<FinancialReport> fetchReports(String stockCode, int year, Enums.FinancialReportTimeUnit unit) {
        Cnd cnd = Cnd.where("stockCode", "=", stockCode)
                .and("year", "=", year).and("unit", "=", unit.name());
        return mysql.query(FinancialReport.class, cnd);
    }

    private List<FinancialReport> fetchByPageKey(String pageKey) {
        // 6990-2022-annual-5
        String[] parts = StringUtils.split(pageKey, "-");
        while (true) {
            try {
                Cnd cnd = Cnd.where("stockCode", "=", parts[0])
                        .and("year", "=", parts[1])
                        .and("unit", "=", parts[2])
                        .and("page", "=", parts[3]);
                return mysql.query(FinancialReport.class, cnd);
            } catch (DaoException e) {
                logger.error("Unable to fetch report: ", e);
                PageUtils.WaitTime.Long.execute();
            }
        }
    }

    /**
     * Joins the text of each page key in list order, with no separator between pages.
     */
    String fetchPageContentsByPages(List<String> pageKeys) {
        StringBuilder sb = new StringBuilder();
        for (String pageKey : pageKeys) {
            String content = fetchPageContent(pageKey);
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Keeps one string per key in the same order, so index i belongs to the i-th page key.
     */
    List<String> fetchPageContentListByPages(List<String> pageKeys) {
        List<String> contents = new ArrayList<>();
        for (String pageKey : pageKeys) {
            String content = fetchPageContent(pageKey);
            contents.add(content);
        }
        return contents;
    }


    String fetchPageContent(String pageKey) {
        StringBuilder sb = new StringBuilder();
        // Parts come in query order with no explicit sort and are joined without separators.
        List<FinancialReport> reports = fetchByPageKey(pageKey);
        for (FinancialReport report : reports) {
            String content = report.getContent();
            // A part containing an html tag, in any letter case, is parsed and replaced by its
            // visible text; other parts are appended unchanged.
            if (StringUtils.containsIgnoreCase(content, "<html")) {
                Document doc = Jsoup.parse(content);
                content = doc.text();
            }
            sb.append(content);
        }
        return sb.toString();
    }

    boolean hasReportArticleLogs(FinancialReportItem item) {
        // For stock 6990, year 2022 and a unit named annual, the patterns become
        // FinancialReportAnalyzer%stock:6990-year:2022-unit:annual and the same with AIWriter, so
        // an id must start with one of those names and end with that suffix.
        String idLike = String.format("stock:%s-year:%d-unit:%s", item.getStock().getStockCode(), item.getYear(),
                item.getUnit().name());
        Cnd cnd = Cnd.where("id", "like", "FinancialReportAnalyzer%" + idLike)
                .or("id", "like", "AIWriter%" + idLike);
        List<ActionLog> logs = mysql.query(ActionLog.class, cnd);
        return logs != null && logs.size() > 0;
    }

    List<Storage> fetchReportAnalyzeStorage(FinancialReportItem item) {
        // 497198f7c5203f9a48fb9828bbb0ca65_stock_sequence_0_stock_code=6990:year=2022:unit=annual
        String idLike = String.format("stock_code=%s:year=%d:unit=%s", item.getStock().getStockCode(), item.getYear(),
                item.getUnit().name());
        // Only Article storage rows match, and their id must end with the stock_code, year and
        // unit suffix; the leading % allows any prefix.
        Cnd cnd = Cnd.where("category", "=", Enums.StorageCategory.Article.slug)
                .and("id", "like", "%" + idLike);
        List<Storage> storageList = mysql.query(Storage.class, cnd);
        return storageList;
    }

    List<Integer> fetchAnalyzedArticleIds(List<Storage> articleStorageList) {
        // Null or empty input returns null, not an empty list.
        if (CollectionUtils.isEmpty(articleStorageList)) {
            return null;
        }
        List<Integer> articleIds = new ArrayList<>();
        for (Storage storage : articleStorageList) {
            Article article = storage.contentData(Article.class);
            // Articles whose id is zero or negative are skipped, so the result can be shorter than
            // the input.
            if (article.getId() > 0) {
                articleIds.add(article.getId());
            }
        }
        return articleIds;
    }

    List<String> searchSlugsByRequirement(FinancialReportItem item, Requirement requirement) {
        // The requirement title is matched as a substring of the content, so % or _ in a title act
        // as wildcards. limit(1, 5) takes the first page of five rows, so at most five slugs come
        // back.
        Cnd cnd = Cnd.where("stockCode", "=", item.getStock().getStockCode())
                .and("year", "=", item.getYear())
                .and("unit", "=", item.getUnit().name())
                .and("content", "like", "%" + requirement.getTitle() + "%")
                .limit(1, 5);
        List<FinancialReport> reports = mysql.query(FinancialReport.class, cnd);
        // No match returns null rather than an empty list.
        if (reports == null || reports.size() == 0) {
            return null;
        }

        List<String> slugs = new ArrayList<>();
        reports.forEach(report -> slugs.add(report.getSlug()));
        return slugs;
    }

    List<Stock> fetchStocks(Enums.StockType stockType) {
        // Loads every stock storage row ordered by id and filters by type in memory, so the result
        // keeps id order.
        Cnd cnd = Cnd.where("category", "=", "stock");
        cnd.orderBy("id", "asc");
        List<Storage> storageList = mysql.query(Storage.class, cnd);
        List<Stock> stocks = new ArrayList<>();
        for (Storage storage : storageList) {
            Stock stock = storage.contentData(Stock.class);
            if (stock.getStockType() == stockType) {
                stocks.add(stock);
            }
        }
        return stocks;
    }

    List<FinancialReportItem> fetchUnresolvedItems(int num) {
        // Returns up to num unresolved items, newest date first.
        Cnd cnd = Cnd.where("resolved", "=", 0);
        cnd.orderBy("date", "desc");
        cnd.limit(1, num);
        return mysql.query(FinancialReportItem.class, cnd);
    }

    List<FinancialReportItem> fetchItemsForAnalyze(int num) {
        // Selects only resolved items marked Available for analysis with a year after 2022, newest
        // date first, at most num of them.
        Cnd cnd = Cnd.where("resolved", "=", 1).and("analyzeStatus", "=", Enums.AnalyzeStatus.Available)
                .and("year", ">", "2022");
        cnd.orderBy("date", "desc");
        cnd.limit(1, num);
        return mysql.query(FinancialReportItem.class, cnd);
    }

    Stock fetchStock(String stockCode) {
        // The stock code serves directly as the storage row id; a missing row gives null.
        Storage storage = mysql.readById(stockCode, Storage.class);
        if (storage == null) {
            return null;
        }
        return storage.contentData(Stock.class);
    }

}
