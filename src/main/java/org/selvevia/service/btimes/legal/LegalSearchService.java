/*
 * Runs one legal-check job: it searches the web for official-media evidence on each of the job's
 * unfinished searches, asks an AI service to judge each search against that evidence, then asks it
 * for one rated summary of the whole job. `run` drives the stages. `searchTasks` gives each search
 * its own background worker, and each worker calls `performSearchTask`. That method in turn runs
 * `search`, `crawlResult` and `loadNextPage` against a browser from `startDriver`, then
 * `analyzeSearchResult`. Progress is kept in the job and search rows in the database, so a rerun
 * skips searches already Done or Stop and reuses crawled results. Between steps, `listenStatus`
 * and `checkJobStatus` let a global stop, a pause or a stopped job end the work.
 */
package org.selvevia.service.btimes.legal;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.rabbitmq.client.Channel;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

import org.selvevia.model.AIResultInterface;
import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.btimes.legal.LegalCheckJob;
import org.selvevia.model.btimes.legal.LegalCheckJobDetail;
import org.selvevia.model.btimes.legal.Search;
import org.selvevia.model.btimes.legal.SearchResult;
import org.selvevia.model.btimes.legal.SearchResultAnalyze;
import org.selvevia.model.chatgpt.GPTMessage;
import org.selvevia.service.btimes.LegalServiceManager;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.nutz.dao.Cnd;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegalSearchService extends AbstractLegalService {


    private static final Logger logger = LoggerFactory.getLogger(LegalSearchService.class);

    /**
     * Bounds the pagination loop in crawlResult; because the counter is tested before it is
     * incremented, up to MAX_PAGE + 1 result pages (6) are parsed per keyword.
     */
    private static final int MAX_PAGE = 5;

    /**
     * Exact source names, compared after trimming, that a search hit must carry to be kept by
     * parseSearchResultItem.
     */
    private Set<String> officialSources;

    private WebDriverManager webDriverManager;


    /**
     * The database, AI option and web driver manager are taken from the context, so every service
     * built from the same context shares them. The official sources are read from
     * config/official-news-sources.txt, one name a line.
     */
    public LegalSearchService(LegalServiceManager context,
                              AtomicBoolean running,
                              AtomicBoolean pending,
                              Channel channel) {
        super(context, running, pending, channel);
        this.officialSources = Tools.getOfficialSources();
        this.webDriverManager = context.webDriverManager;
    }

    /**
     * Stages run in a fixed order: a finished job is skipped, and a job already summarizing only
     * gets its summary. Otherwise the searches run first, then the job's search status is set to
     * Done, then the summary runs. If searchTasks throws, the search status stays Running and no
     * summary is made.
     */
    @Override
    public void run(String jobId, int driverId) {

        LegalCheckJob job = mysql.readById(jobId, LegalCheckJob.class);
        if (job.finished()) { // 任务已完成
            context.warn(String.format("Skip search job due to job finished already: jobId=%s, driverId=%d", jobId, driverId));
            return;
        }

        if (job.summarizing()) {
            summarize(job);

            context.positive("Job finished: " + jobId);
            return;
        }


        // 开始搜索
        job.setSearchStatus(Enums.JobStatus.Running.key());
        mysql.update(job, LegalCheckJob.class);

        List<Search> searchList = fetchUnFinishedSearchList(jobId);
        searchTasks(searchList, driverId);

        job.setSearchStatus(Enums.JobStatus.Done.key());
        mysql.update(job, LegalCheckJob.class);

        summarize(job);

        context.positive("Job finished: " + jobId);
    }

    private void searchTasks(List<Search> searchList, int driverId) {
        // One worker per search; the latch is sized to the list, so an empty list makes await
        // return at once.
        int size = searchList.size();
        CountDownLatch latch = new CountDownLatch(size);
        // The first failure of a worker, thrown once all have ended, so the job is not marked done.
        AtomicReference<RuntimeException> failure = new AtomicReference<>();

        for (int i = 0; i < size; i++) {
            Search search = searchList.get(i);
            int finalI = i;
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    try {
                        // Each worker gets its own id suffix, so driver 2 with three searches
                        // gives "2-0", "2-1" and "2-2", and each opens its own browser profile.
                        performSearchTask(search, driverId + "-" + finalI);
                    } catch (RuntimeException e) {
                        // The exceptions thrown by performSearchTask are not declared, so they are
                        // unchecked and land here; only the first one is kept.
                        failure.compareAndSet(null, e);
                    } finally {
                        // Counted down in finally so a failing worker still releases the waiting
                        // thread.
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
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /**
     * Throws if the job was stopped, before any status change. Only searches in Done status feed
     * the summary, so searches set to Stop (no results) or Fail are left out.
     */
    private void summarize(LegalCheckJob job) {
        checkJobStatus(job.getId());

        job.setStatus(Enums.JobStatus.Summary.key());
        mysql.update(job, LegalCheckJob.class);

        context.info("Start summarizing of job: " + job.getId());

        List<Search> searchList = fetchDoneSearchList(job.getId());
        StringBuilder sb = new StringBuilder();
        searchList.forEach(search -> {
            sb.append(search.getResult()).append("\n");
        });

        // Sets the AI persona to a corporate legal adviser on content law; the character must be
        // set before generateAIMessages, which builds the message list from the option.
        option.setCharacter("你是一名企业的法务顾问，了解中华人民共和国民法典、以及网信办等对媒体内容的法律法规，擅长审查媒体文案中内容" +
                "违规或侵害名誉权、隐私权等侵权问题");

        List<GPTMessage> messages = option.generateAIMessages();

        // Asks for a summary report usable for a takedown appeal and a 0 to 5 rating, returned as
        // JSON with a "rate" float and a "summary" string; the report text is the raw
        // concatenation of every Done search result.
        String prompts = "下面是一份文章侵权、违法违规事实检测的结果，我需要一份用于申诉撤稿的文案，请根据这份检测结果做一个侵权、违法违规事实的总结报告，" +
                "并对这篇文章的侵权、违规程度按照0-5分做一个评级，其中0分代表不侵权、违规，1分代表轻度侵权、违规，5分代表严重侵权、违规，" +
                "结果用json格式返回，格式为：\n```json{\"rate\": xxx, \"summary\": \"xxx\"}```\n其中rate字段表示Float类型的评级数值，最多保留一位小数，" +
                "summary字段表示总结报告内容。\n【文章侵权、违法违规事实检测结果如下】" + sb.toString();

        messages.add(new GPTMessage("user", prompts));
        AIResultInterface result = context.aiHelper.requestAIService(Enums.StorageCategory.AIAnswer, messages, option);
        context.info(String.format("Summary of job: job=%s, result=%s", job.getId(), result.message()));


        // The detail row shares the job's id. It stores the raw message, not a parsed rate or
        // summary, along with the serialized AI result, usage and cost.
        LegalCheckJobDetail detail = mysql.readById(job.getId(), LegalCheckJobDetail.class);
        detail.setCost(Tools.calcAIUsageCost(result.usageData(), 1.0f));
        detail.setResult(result.message());
        detail.setAiResult(JSON.toJSONString(result));
        detail.setAiUsage(JSON.toJSONString(result.usageData()));
        mysql.update(detail, LegalCheckJobDetail.class);

        // 结束任务
        job.setStatus(Enums.JobStatus.Done.key());
        mysql.update(job, LegalCheckJob.class);
    }


    private void performSearchTask(Search search, String driverId) {

        context.info(String.format("Start performing search task: searchId=%s, driverId=%s", search.getId(), driverId));
        // Up to three attempts; only WebDriverException triggers another attempt, and any other
        // exception leaves the method at once.
        search.parseProblem();

        for (int i = 0; i < 3; i ++ ) {
            // Pause and stop are checked at the start of every attempt, so a paused worker waits
            // here before touching the browser.
            listenStatus();
            try {
                checkJobStatus(search.getJobId() + "");
                // Results crawled by an earlier attempt or run are stored on the search row, so a
                // retry goes straight to analysis without opening the browser again.
                Set<SearchResult> results = search.parseSearchResult();
                if (CollectionUtils.isEmpty(results)) {
                    results = search(search, driverId);
                    if (CollectionUtils.isEmpty(results)) { // 未找到任何搜索结果，置为终止搜索
                        // Stop status keeps this search out of both fetchUnFinishedSearchList and
                        // fetchDoneSearchList, so it is neither searched again nor summarized.
                        search.setMemo("No search result found");
                        search.setStatus(Enums.JobStatus.Stop.key());
                        mysql.update(search, Search.class);
                        return;
                    }

                    // Results are saved before analysis, so if the AI step fails the next run
                    // reuses them instead of crawling again.
                    search.setSearchDate(Calendar.getInstance().getTime());
                    search.setSearchResult(JSON.toJSONString(results));
                    mysql.update(search, Search.class);
                }
                analyzeSearchResult(results, search, driverId);
                return;
            } catch (WebDriverException e) { // 发生webdriver异常，则重试
                // Fail is written before the retry, so if all 3 attempts fail the search stays
                // Fail and the next run of the requeued job picks it up again.
                search.setStatus(Enums.JobStatus.Fail.key());
                mysql.update(search, Search.class);
                logger.error("WebDriver error: ", e);
                context.error(String.format("Webdriver error, retrying: searchId=%s, driverId=%s, retry=%d, error=%s", search.getId(), driverId, i + 1, e.getMessage()));
                PageUtils.WaitTime.Short.execute();
            }
        }
        // All three attempts failed: the job fails, so it is not marked done and comes back.
        throw new Exceptions.JobFailException(String.format("Search failed: searchId=%s, driverId=%s", search.getId(), driverId));
    }

    /**
     * Everything except Done and Stop is returned, so Fail and Running searches from an earlier
     * run are picked up again.
     */
    private List<Search> fetchUnFinishedSearchList(String jobId) {
        Cnd cnd = Cnd.where("jobId", "=", jobId)
                .and("status", "!=", Enums.JobStatus.Done.key())
                .and("status", "!=", Enums.JobStatus.Stop.key());

        return mysql.query(Search.class, cnd);
    }

    /**
     * Package-private, unlike the other query, and used by summarize for the searches whose
     * analysis finished.
     */
    List<Search> fetchDoneSearchList(String jobId) {
        Cnd cnd = Cnd.where("jobId", "=", jobId)
                .and("status", "=", Enums.JobStatus.Done.key());

        return mysql.query(Search.class, cnd);
    }


    private Set<SearchResult> search(Search search, String driverId) {
        listenStatus();
        if (search == null) {
            throw new Exceptions.JobStopException(String.format("Stop search job due to ID not exists: driverId=%s", driverId));
        }

        context.info(String.format("Start searching: searchId=%s, driverId=%s", search.getId(), driverId));

        // The same browser is reused for every keyword of this search; results from all keywords
        // are merged into one set.
        WebDriver driver = startDriver(driverId);

        Set<SearchResult> results = new HashSet<>();

        for (String keyword : search.getKeywords()) {
            checkJobStatus(search.getJobId() + "");
            logger.info(String.format("Search with keyword: %s, searchId=%s, driverId=%s", keyword, search.getId(), driverId));

            // Each keyword starts from the Bing home page rather than editing the previous results
            // page.
            driver.get("https://cn.bing.com/");
            PageUtils.WaitTime.Short.execute();

            By inputBy = By.name("q");
            listenStatus();
            PageUtils.present(driver, inputBy, PageUtils.WaitTime.Normal);
            listenStatus();
            PageUtils.setValue(driver, inputBy, keyword);

            PageUtils.WaitTime.Shortest.execute();
            // If clicking the search icon throws a WebDriverException, the search form is
            // submitted instead.
            try {
                PageUtils.click(driver, By.id("search_icon"));
            } catch (WebDriverException e) {
                PageUtils.submit(driver, By.id("sb_form"));
            }

            PageUtils.WaitTime.Short.execute();
            context.info(String.format("Page loaded, start crawling: searchId=%s, driverId=%s", search.getId(), driverId));
            listenStatus();
            // crawlResult stops at the configured result count per keyword, so several keywords
            // can together return more than that count.
            results.addAll(crawlResult(driver, driverId));
        }
        return results;
    }


    private void analyzeSearchResult(Set<SearchResult> results, Search search, String driverId) {
        if (results.size() == 0) {
            return;
        }

        // A search that was already analyzed is not sent to the AI service again.
        if (search.analyzed()) {
            return;
        }

        checkJobStatus(search.getJobId() + "");

        StringBuilder sb = new StringBuilder();
        results.forEach(result -> {
            sb.append(result.toAnalyzeContent())
                    .append("\n\n");
        });

        String company = search.getTarget();

        // The prompt has eight placeholders: the company name, the company name again, the
        // disputed content, the earlier review reason, the evidence text, then the company name
        // three more times. It asks for JSON with a boolean "illegal" and a two-paragraph
        // "reason".
        String prompts = String.format("我有一个关于文章内容侵权、违规的法律案件，涉案内容原文对我公司（%s）可能造成了侵权或违反了法律法规，上一个法官对其进行了初审，但是初审结果缺少事实佐证，于是我查找了权威官方媒体的相关事实内容（其中有些内容可能本案无关，请不要把这部分内容作为事实佐证），请您帮我结合初审结果重新分析判断涉案内容原文是否事实存在对%s的侵权或违规的情况，以下是此案件相关的内容：\n【涉嫌违规或侵权内容原文】%s\n【原审查结果】%s\n【从权威官方媒体查找到的相关事实证据】%s\n\n仅需返回json格式的结果，不需要返回其他的文字，格式如下：```json{\"illegal\": true|false, \"reason\": \"xxx\"}，其中illegal字段表示涉案原文是否对%s造成侵权或违规，如果是，则illegal=true,如果未对%s造成侵权或违规，则illegal=false；reason字段表示判断依据及分析，请在reason字段里详细表述分析判断结果，格式分为两段，第一段格式为“经查，[xxx此处表述详细的分析判断逻辑]”，第二段格式为“综上，我司认为[xxx此处对上述分析判断结果做总结]，可初步认定[xxx此处表述涉案内容原文对%s的侵权或违规情况是否属实]”", company, company, search.getContent(), search.getReason(), sb.toString(), company, company, company);

        context.info(String.format("Start analysing: searchId=%s, driverId=%s", search.getId(), driverId));

        // The model name is recorded on the search before the request, taken from the same option
        // that analyze uses.
        Enums.BestModel model = Enums.BestModel.parseFromOption(option);
        search.setModel(model.name());
        AIResultInterface aiResult = analyze(prompts);

        context.info(String.format("Received analyzed result: searchId=%s, driverId=%s", search.getId(), driverId));
        context.info(aiResult.message());

        try {
            // The JSON block is pulled out of the reply text before parsing; the cost is recorded
            // only when parsing succeeds.
            String jsonStr = Tools.extractJSONStr(aiResult.message());
            SearchResultAnalyze analyze = JSON.parseObject(jsonStr, SearchResultAnalyze.class);
            search.setResult(analyze.getReason());
            search.setIllegal(analyze.isIllegal());
            search.setCost(Tools.calcAIUsageCost(aiResult.usageData(), 1.0f));
        } catch (JSONException e) {
            // If the reply is not valid JSON, the whole message becomes the result, and the search
            // counts as illegal unless the text contains "false". So a reply of "illegal: false"
            // gives false, and one with neither word gives true.
            search.setResult(aiResult.message());
            search.setIllegal(!StringUtils.contains(aiResult.message(), "false"));
        }
        search.setAiResult(JSON.toJSONString(aiResult));
        search.setResultDate(Calendar.getInstance().getTime());
        // Done is set even on the fallback path, which makes the search eligible for the summary.
        search.setStatus(Enums.JobStatus.Done.key());
        mysql.update(search, Search.class);
    }

    private void checkJobStatus(String jobId) {
        // The job row is read fresh on every call, so a stop saved to the database while workers
        // run is seen at their next check.
        LegalCheckJob job = mysql.readById(jobId, LegalCheckJob.class);
        if (job.stopped()) {
            throw new Exceptions.JobStopException("Job stop realdy: " + jobId);
        }
    }

    private AIResultInterface analyze(String prompts) {
        // Overwrites the shared option's character with a judge persona; summarize later sets its
        // own, so each request builds its messages right after setting the character.
        option.setCharacter("您是一名资深的法官，擅长判断各种关于媒体侵权、违规类型的案件");
        List<GPTMessage> messages = option.generateAIMessages();
        messages.add(new GPTMessage("user", prompts));

        return context.aiHelper.requestAIService(Enums.StorageCategory.AIAnswer, messages, option);
    }


    private Set<SearchResult> crawlResult(WebDriver driver, String driverId) {
        Set<SearchResult> results = new HashSet<>();
        // The first page is parsed from the page already loaded by search; later pages come from
        // loadNextPage.
        Document doc = Jsoup.parse(driver.getPageSource());

        int page = 0;
        while (page <= MAX_PAGE) {
            listenStatus();
            page += 1;
            context.info(String.format("Parsing results from page: page=%d, driverId=%s", page, driverId));

            Elements resultElms = doc.select(".b_algo");
            for (Element resultElm : resultElms) {
                SearchResult result = parseSearchResultItem(resultElm);
                if (result == null) {
                    continue;
                }
                results.add(result);
            }

            // Checked after each whole page, so the set can pass the limit. With a limit of 10, a
            // first page giving 4 kept hits and a second giving 7 stops at 11.
            if (results.size() >= option.getSearchResultNum()) {
                break;
            }

            // 加载下一页
            PageUtils.scrollToBottom(driver);
            // A null page, meaning no pager or no next link, ends the loop early.
            doc = loadNextPage(driver);
            if (doc == null) {
                break;
            }
        }

        context.positive(String.format("Found search results: driverId=%s, size=%s", driverId, results.size()));
        return results;
    }


    /**
     * Returns null to drop a hit. A hit is dropped when its source name is missing or not in
     * officialSources, or when it lacks a link, a title or a description.
     */
    private SearchResult parseSearchResultItem(Element rowElm) {
        Element nameElm = rowElm.selectFirst(".tptt");
        if (nameElm == null) {
            logger.warn("Name not found: " + rowElm.html());
            return null;
        }

        String name = nameElm.text().trim();
        if (!officialSources.contains(name)) {
            logger.warn("Skip non-official name: " + name);
            return null;
        }

        SearchResult result = new SearchResult();
        result.setName(name);

        // The link is the visible cite text under the result, not an href attribute.
        Element linkElm = rowElm.selectFirst(".tpmeta cite");
        if (linkElm == null) {
            logger.warn("Skip without name: " + rowElm.html());
            return null;
        }
        result.setLink(linkElm.text().trim());

        Element titleElm = rowElm.selectFirst("h2");
        if (titleElm == null) {
            logger.warn("Skip without title: " + rowElm.html());
            return null;
        }
        result.setTitle(titleElm.text().trim());

        Element descElm = rowElm.selectFirst(".b_caption");
        if (descElm == null) {
            logger.warn("Skip without description: " + rowElm.html());
            return null;
        }
        result.setDescription(descElm.text().trim());

        return result;
    }

    /**
     * Finds the pager entry whose anchor class contains "sb_pagS" (any case) and loads the next
     * entry that has a non-blank href. For entries 1, 2 (marked), 3, it loads 3.
     */
    private Document loadNextPage(WebDriver driver) {
        try {
            List<WebElement> linkElms = driver.findElements(By.cssSelector(".b_pag ul>li"));
            if (linkElms.size() == 0) {
                return null;
            }

            boolean start = false;

            for (WebElement element : linkElms) {
                try {
                    WebElement linkElm = element.findElement(By.tagName("a"));
                    // Tested before the marker check, so the marked entry itself is never
                    // followed, only entries after it.
                    if (start) {
                        String href = linkElm.getAttribute("href");
                        if (StringUtils.isNotBlank(href)) {
                            driver.get(href);
                            PageUtils.WaitTime.Short.execute();
                            return Jsoup.parse(driver.getPageSource());
                        }
                    }
                    if (StringUtils.containsIgnoreCase(linkElm.getAttribute("class"), "sb_pagS")) {
                        start = true;
                    }
                } catch (NoSuchElementException ignore) {

                }
            }
            // Reached when the marked entry is last or no later entry has an href; crawlResult
            // then stops.
            return null;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    private WebDriver startDriver(String driverId) {
        // The profile name combines the context profile with the worker's driver id, so parallel
        // workers never share one profile. A headless option runs it without a window.
        WebDriver driver = webDriverManager.start(context.getProfile() + "-" + driverId + (option.isHeadless() ? "-headless" : ""));
        driver.manage().window().maximize();

        return driver;
    }



    /**
     * A global stop throws right away. A pause blocks the calling worker in a polling loop until
     * it clears, then checks nothing more, so a stop set during a pause is only seen at the next
     * call.
     */
    private void listenStatus() {
        if (!running.get()) { // 程序已经执行手动停止，直接跳出循环
            throw new Exceptions.StopRunningException();
        }

        // 如果处于暂停，则等待，继续执行下一个循环
        while (pending.get()) {
            PageUtils.WaitTime.Shortest.execute();
        }
    }

}
