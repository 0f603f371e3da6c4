package org.selvevia.utils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.Document;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Selenium helpers shared by the crawlers.
 */
public class PageUtils {

    private PageUtils() {
    }

    /**
     * Waits, in seconds: Shortest and Shorter are one second (600 Shortest make "10 minutes",
     * 3600 Shorter "1 hour"), Long is "retry in 20 seconds", SuperLong "wait for 1 minute".
     */
    public enum WaitTime {
        Shortest(1), Shorter(1), Short(2), Normal(5), Ten(10), Long(20), SuperLong(60), OneHour(3600);

        public final int seconds;

        WaitTime(int seconds) {
            this.seconds = seconds;
        }

        public void execute() {
            Tools.sleep(seconds, TimeUnit.SECONDS);
        }

        public Duration duration() {
            return Duration.ofSeconds(seconds);
        }
    }

    /** Waits until the element can be clicked, then clicks it. */
    public static void click(WebDriver driver, By by) {
        new WebDriverWait(driver, WaitTime.Normal.duration()).until(ExpectedConditions.elementToBeClickable(by)).click();
    }

    /** Clicks through JavaScript, so an element under an overlay or out of view is still reached. */
    public static void click(WebDriver driver, WebElement element) {
        ((JavascriptExecutor) driver).executeScript("arguments[0].scrollIntoView({block:'center'}); arguments[0].click();", element);
    }

    public static boolean clickable(WebDriver driver, By by, WaitTime waitTime) {
        return waitFor(driver, waitTime, ExpectedConditions.elementToBeClickable(by));
    }

    public static boolean present(WebDriver driver, By by, WaitTime waitTime) {
        return waitFor(driver, waitTime, ExpectedConditions.presenceOfElementLocated(by));
    }

    public static boolean visible(WebDriver driver, By by, WaitTime waitTime) {
        return waitFor(driver, waitTime, ExpectedConditions.visibilityOfElementLocated(by));
    }

    public static boolean exists(WebDriver driver, By by) {
        return !driver.findElements(by).isEmpty();
    }

    /** Replaces the value of an input; a file input gets the path typed in. */
    public static void setValue(WebDriver driver, By by, String value) {
        WebElement element = new WebDriverWait(driver, WaitTime.Normal.duration()).until(ExpectedConditions.presenceOfElementLocated(by));
        if (!"file".equals(element.getAttribute("type"))) {
            element.clear();
        }
        element.sendKeys(value);
    }

    /** Submits the form the element belongs to. */
    public static void submit(WebDriver driver, By by) {
        driver.findElement(by).submit();
    }

    /** Writes the page's HTML to the file. */
    public static void saveWebPage(Document doc, File file) {
        Tools.writeStringToFile(file, doc.outerHtml());
    }

    /** Shows a hidden element, so that a value can be typed into it. */
    public static void showElement(WebDriver driver, String elementId) {
        ((JavascriptExecutor) driver).executeScript("var e = document.getElementById(arguments[0]); e.style.display = 'block'; e.style.visibility = 'visible';", elementId);
    }

    public static Long getScrollTop(WebDriver driver, String cssSelector) {
        return ((Number) ((JavascriptExecutor) driver).executeScript("return document.querySelector(arguments[0]).scrollTop;", cssSelector)).longValue();
    }

    public static Long getScrollHeight(WebDriver driver, String cssSelector) {
        return ((Number) ((JavascriptExecutor) driver).executeScript("return document.querySelector(arguments[0]).scrollHeight;", cssSelector)).longValue();
    }

    public static void elementBoxScrollBy(WebDriver driver, String cssSelector, long pixels) {
        ((JavascriptExecutor) driver).executeScript("document.querySelector(arguments[0]).scrollBy(0, arguments[1]);", cssSelector, pixels);
    }

    public static void scrollToBottom(WebDriver driver) {
        ((JavascriptExecutor) driver).executeScript("window.scrollTo(0, document.body.scrollHeight);");
    }

    /** Scrolls the element into view; no such element, nothing to do. */
    public static void scrollToElement(WebDriver driver, By by) {
        if (exists(driver, by)) {
            ((JavascriptExecutor) driver).executeScript("arguments[0].scrollIntoView({block:'center'});", driver.findElement(by));
        }
    }

    /** Replaces the text of an editable element (contenteditable), as typing would. */
    public static void setText(WebDriver driver, WebElement element, String text) {
        ((JavascriptExecutor) driver).executeScript("arguments[0].innerText = arguments[1];"
                + " arguments[0].dispatchEvent(new Event('input', {bubbles: true}));", element, text);
    }

    /** The HTTP status of the page loaded last; 0 when the browser does not tell. */
    public static Long getPageStatus(WebDriver driver) {
        Object status = ((JavascriptExecutor) driver).executeScript(
                "const entry = performance.getEntriesByType('navigation')[0]; return entry ? entry.responseStatus : 0;");
        return status instanceof Number ? ((Number) status).longValue() : 0L;
    }

    private static boolean waitFor(WebDriver driver, WaitTime waitTime, org.openqa.selenium.support.ui.ExpectedCondition<?> condition) {
        try {
            new WebDriverWait(driver, waitTime.duration()).until(condition);
            return true;
        } catch (TimeoutException e) {
            return false;
        }
    }
}
