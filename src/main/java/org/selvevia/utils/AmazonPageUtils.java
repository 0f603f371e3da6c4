package org.selvevia.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.selvevia.model.amazon.Product;
import org.selvevia.model.keepa.KeepaCountry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an Amazon product page (and its Q&A page) into a Product, and drives the page: the overlay
 * and the language setting.
 */
public class AmazonPageUtils {
    private static final Logger logger = LoggerFactory.getLogger(AmazonPageUtils.class);

    private AmazonPageUtils() {
    }

    public static void parseName(Document doc, Product product) {
        product.setName(doc.select("#productTitle").text());
    }

    /** The first five detail bullets, one a line. */
    public static void parseDetail5List(Document doc, Product product) {
        List<String> bullets = new ArrayList<>();
        for (Element item : doc.select("#feature-bullets li")) {
            if (bullets.size() < 5 && StringUtils.isNotBlank(item.text())) {
                bullets.add(item.text());
            }
        }
        product.setDetail5(String.join("\n", bullets));
    }

    /** Each question on a line "Q: ...", its answer on the next "A: ...". */
    public static void parseQAList(Document doc, Product product) {
        List<String> items = new ArrayList<>();
        for (Element qa : doc.select(".askTeaserQuestions .qa")) {
            items.add("Q: " + qa.select(".question").text() + "\nA: " + qa.select(".answer").text());
        }
        product.setQa(String.join("\n", items));
    }

    /** One review a line: "[rating] title: body". */
    public static void parseReviewList(Document doc, Product product) {
        List<String> items = new ArrayList<>();
        for (Element review : doc.select("div[data-hook=review]")) {
            items.add(String.format("[%s] %s: %s", review.select("[data-hook=review-star-rating]").text(),
                    review.select("[data-hook=review-title]").text(), review.select("[data-hook=review-body]").text()));
        }
        product.setReviews(String.join("\n", items));
    }

    /** Accepts the cookie banner when it covers the page. */
    public static void closeOverlay(WebDriver driver) {
        By accept = By.id("sp-cc-accept");
        if (PageUtils.exists(driver, accept)) {
            PageUtils.click(driver, accept);
        }
    }

    /** Picks English on the market's language settings and saves it, so the pages come in English. */
    public static void switchToEnglish(WebDriver driver, KeepaCountry country) {
        driver.get(String.format("https://www.amazon.%s/customer-preferences/edit", country.domain));
        PageUtils.WaitTime.Short.execute();
        closeOverlay(driver);
        List<WebElement> english = driver.findElements(By.cssSelector("input[name=lop][value^=en]"));
        if (english.isEmpty()) {
            logger.warn("No English language setting found for {}", country);
            return;
        }
        PageUtils.click(driver, english.get(0));
        PageUtils.click(driver, By.id("icp-save-button"));
        PageUtils.WaitTime.Short.execute();
    }
}
