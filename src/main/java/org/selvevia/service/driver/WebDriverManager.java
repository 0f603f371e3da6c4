package org.selvevia.service.driver;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.selvevia.model.Enums;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.Tools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.inject.Singleton;

import lombok.Data;

/**
 * Starts Chromium, as config/webdriver.json says, one browser per profile: each profile keeps its
 * own user data folder under data/profiles, so a sign-in lasts, and a profile whose name ends in
 * "-headless" runs without a window. Downloads go to the folder the config names, and the
 * performance log is on, so a crawler can read the responses a page loaded.
 */
@Singleton
public class WebDriverManager {
    private static final Logger logger = LoggerFactory.getLogger(WebDriverManager.class);

    private final Map<String, WebDriver> drivers = new ConcurrentHashMap<>();

    /** The browsers are quit when the program ends, so none keeps its profile locked for the next start. */
    public WebDriverManager() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> drivers.keySet().forEach(this::closeDriver)));
    }

    @Data
    public static class WebDriverConfig {
        private String binary;
        private String driver;
        private String proxy;
        private String downloadDir;
        private List<String> arguments;
    }

    /** The browser of the profile, started when it has none or its browser is gone. */
    public synchronized WebDriver start(String profile) {
        WebDriver driver = drivers.get(profile);
        if (driver != null) {
            try {
                driver.getWindowHandle();
                return driver;
            } catch (WebDriverException e) {
                logger.warn("Driver of {} is gone, start a new one", profile);
                drivers.remove(profile);
            }
        }
        driver = create(profile);
        drivers.put(profile, driver);
        return driver;
    }

    /** Quits the profile's browser; an unknown profile is nothing to close. */
    public synchronized void closeDriver(String profile) {
        WebDriver driver = drivers.remove(profile);
        if (driver != null) {
            try {
                driver.quit();
            } catch (WebDriverException e) {
                logger.warn("Fail to quit driver of {}: {}", profile, e.getMessage());
            }
        }
    }

    private WebDriver create(String profile) {
        WebDriverConfig config = new ConfigLoader().load("webdriver", WebDriverConfig.class);
        ChromeOptions options = new ChromeOptions();
        options.setBinary(config.getBinary());
        options.addArguments(config.getArguments());
        options.addArguments("--user-data-dir=" + Enums.Dirs.Profiles.toPath(profile).getAbsolutePath());
        if (StringUtils.isNotBlank(config.getProxy())) {
            options.addArguments("--proxy-server=" + config.getProxy());
        }
        if (profile.endsWith("-headless")) {
            options.addArguments("--headless=new");
        }
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("download.default_directory", new File(Tools.getRootDir() + config.getDownloadDir()).getAbsolutePath());
        prefs.put("download.prompt_for_download", false);
        options.setExperimentalOption("prefs", prefs);
        options.setCapability("goog:loggingPrefs", Map.of("performance", "ALL"));
        ChromeDriverService service = new ChromeDriverService.Builder()
                .usingDriverExecutable(new File(config.getDriver()))
                .build();
        return new ChromeDriver(service, options);
    }
}
