/*
 * Starts a browser for a profile and proxy through the injected driver manager, opens a search
 * home page, waits, and logs the page source.
 */
package org.selvevia.service;

import com.google.inject.Inject;

import org.selvevia.model.ProxyResource;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.PageUtils;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderManService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(OrderManService.class);

    @Inject
    private WebDriverManager webDriverManager;

    public void startBrowser(final String profile, ProxyResource proxyResource) {
        logger.info("Starting browser with proxy: {}", proxyResource);
        // The webDriverManager field is set by Guice injection, so it is only usable on injected
        // instances.
        WebDriver driver = webDriverManager.start(profile, proxyResource);
        driver.get("https://www.google.com");
        // Waits before reading the source so the page has time to load.
        PageUtils.WaitTime.Normal.execute();

        logger.info(driver.getPageSource());
    }
}
