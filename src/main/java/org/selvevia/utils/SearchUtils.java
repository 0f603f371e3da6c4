/*
 * Drives a browser through a Bing search for a company and scrapes the result pages into
 * SearchResult objects. searchCompany must run first, because crawlResult reads whatever page the
 * driver is showing. crawlResult parses each page with Jsoup, follows the next-page link, and
 * stops at maxPage, at maxSize or at the last page. getCleanTitle is a separate text helper.
 */
package org.selvevia.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.selvevia.model.Enums;
import org.selvevia.model.btimes.legal.LegalCompany;
import org.selvevia.model.btimes.legal.SearchResult;
import org.selvevia.service.BaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searching a search engine (Bing, the one engine of Enums.SearchEngine) in the browser and reading
 * its result pages.
 */
public class SearchUtils {
    private static final Logger logger = LoggerFactory.getLogger(SearchUtils.class);

    private SearchUtils() {
    }

    /** The title without the site's name or channel after it ("_", "|", " - ") or a trailing "...". */
    public static String getCleanTitle(String title) {
        String text = StringUtils.defaultString(title).trim();
        // Keeps the text before the first separator, so "Foo - Bar_Site" gives "Foo". A title
        // starting with a separator leaves an empty first part.
        String cleanTitle = text.split("\\s*(_|\\||｜|\\s-\\s)")[0];
        cleanTitle = StringUtils.removeEnd(StringUtils.removeEnd(cleanTitle, "..."), "…").trim();
        // Falls back to the trimmed whole text when cleaning leaves nothing, so "_Site" stays
        // "_Site" and "..." stays "...".
        return cleanTitle.isEmpty() ? text : cleanTitle;
    }

    /** Opens the engine's search page and searches the company's name. */
    public static void searchCompany(WebDriver driver, Enums.SearchEngine engine, LegalCompany company) {
        driver.get("https://cn.bing.com/");
        By inputBy = By.name("q");
        // The result of this wait is ignored; setValue waits again and throws if the box never
        // appears.
        PageUtils.present(driver, inputBy, PageUtils.WaitTime.Normal);
        PageUtils.setValue(driver, inputBy, company.getName());
        PageUtils.click(driver, By.id("search_icon"));
        // The two-second pause gives the result page time to load before it is read.
        PageUtils.WaitTime.Short.execute();
    }

    /**
     * The results of the search shown in the browser, from up to maxPage pages, stopping once
     * maxSize are read (-1: no limit).
     */
    public static List<SearchResult> crawlResult(WebDriver driver, Enums.SearchEngine engine, String companyName,
                                                 int maxPage, int maxSize, BaseService service) {
        List<SearchResult> results = new ArrayList<>();
        for (int page = 1; page <= maxPage; page++) {
            service.listenStatus();
            // Passing the current URL as the base lets absUrl resolve a relative next-page link.
            Document doc = Jsoup.parse(driver.getPageSource(), driver.getCurrentUrl());
            for (Element elm : doc.select(".b_algo")) {
                SearchResult result = parseItem(elm);
                if (result != null) {
                    results.add(result);
                }
            }
            logger.info("Parsed result page: company={}, page={}, size={}", companyName, page, results.size());
            Element next = doc.selectFirst(".b_pag a.sb_pagN");
            // A maxSize of 0 or below means no limit. The check runs only after a whole page, so
            // more than maxSize can come back: maxSize 5 with 10 items on a page returns 10.
            if ((maxSize > 0 && results.size() >= maxSize) || next == null) {
                break;
            }
            driver.get(next.absUrl("href"));
            PageUtils.WaitTime.Short.execute();
        }
        return results;
    }

    private static SearchResult parseItem(Element elm) {
        Element nameElm = elm.selectFirst(".tptt");
        Element linkElm = elm.selectFirst(".tpmeta cite");
        Element titleElm = elm.selectFirst("h2");
        Element descElm = elm.selectFirst(".b_caption");
        // An item missing any of the four parts is skipped by returning null.
        if (nameElm == null || linkElm == null || titleElm == null || descElm == null) {
            return null;
        }
        SearchResult result = new SearchResult();
        result.setName(nameElm.text().trim());
        result.setSource(result.getName());
        // The link is the displayed cite text, not the anchor's href.
        result.setLink(linkElm.text().trim());
        result.setTitle(titleElm.text().trim());
        result.setDescription(descElm.text().trim());
        return result;
    }
}
