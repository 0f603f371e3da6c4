package org.selvevia.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.WebDriver;
import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.Message;
import org.selvevia.model.ServiceOption;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.PageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of every service: the option it runs with, its running and pending flags, its browser and
 * its messages.
 */
public class BaseService extends AbstractService {
    private static final Logger logger = LoggerFactory.getLogger(BaseService.class);

    @Getter
    @Setter
    protected ServiceOption option;

    protected WebDriver driver;

    /** A service with concurrent tasks (false) stops through stopConcurrentTasks. */
    protected boolean singleTask = true;

    @Getter
    private final AtomicBoolean running = new AtomicBoolean(false);
    @Getter
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public String getProfile() {
        return super.getProfile();
    }

    public <T extends ServiceOption> void run(T option) {
    }

    /** Keeps the option, marks the service running and runs it. */
    public <T extends ServiceOption> void execute(T option) {
        this.option = option;
        start();
        run(option);
    }

    public void start() {
        running.set(true);
        pending.set(false);
    }

    public void stop() {
        if (singleTask) {
            running.set(false);
        } else {
            stopConcurrentTasks();
        }
    }

    public boolean isStop() {
        return !running.get();
    }

    public void pauseConcurrentTasks() {
        pending.set(true);
    }

    public void resumeConcurrentTasks() {
        pending.set(false);
    }

    public void stopConcurrentTasks() {
        running.set(false);
    }

    public void startConcurrentTasks() {
        running.set(true);
    }

    /** Throws once the service is stopped; waits while it is paused. */
    public void listenStatus() {
        if (!running.get()) {
            throw new Exceptions.ConcurrentStopException();
        }
        while (pending.get()) {
            PageUtils.WaitTime.Shortest.execute();
        }
    }

    /** Waits the given time so many times, listening for a stop or a pause between each. */
    public void waitAndListenStatus(PageUtils.WaitTime waitTime, int times) {
        for (int i = 0; i < times; i++) {
            listenStatus();
            waitTime.execute();
        }
    }

    protected WebDriverManager webDriverManager() {
        return ApplicationContext.getBean(WebDriverManager.class);
    }

    /** The browser of this service's own profile. */
    public WebDriver startDriver() {
        driver = webDriverManager().start(driverProfile(null));
        return driver;
    }

    /** The browser of one worker: profile-driverId, headless when the option says so. */
    public WebDriver startDriver(String driverId) {
        driver = webDriverManager().start(driverProfile(driverId));
        return driver;
    }

    public void closeDriver(String driverId) {
        webDriverManager().closeDriver(driverProfile(driverId));
    }

    public void restartDriver() {
        webDriverManager().closeDriver(driverProfile(null));
        startDriver();
    }

    private String driverProfile(String driverId) {
        String profile = driverId == null ? getProfile() : getProfile() + "-" + driverId;
        return option != null && option.isHeadless() ? profile + "-headless" : profile;
    }

    /** Saves what the content panel shows under data/logs; no panel, nothing saved. */
    protected void savePanelText() {
        ContentPanel panel = getContentPanel();
        if (panel == null) {
            return;
        }
        File file = Enums.Dirs.Logs.toPath(getProfile() + "-" + System.currentTimeMillis() + ".html");
        try {
            FileUtils.writeStringToFile(file, panel.getText(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("Fail to save panel text: {}", file, e);
        }
    }

    public void success(String message) {
        write(Message.success(message));
    }

    public void primary(String message) {
        write(Message.primary(message));
    }

    public void info(String format, Object... args) {
        info(String.format(format, args));
    }

    public void warn(String format, Object... args) {
        warn(String.format(format, args));
    }

    public void error(String format, Object... args) {
        error(String.format(format, args));
    }

    public void success(String format, Object... args) {
        success(String.format(format, args));
    }

    private void write(Message message) {
        ContentPanel panel = getContentPanel();
        if (panel != null) {
            panel.writeMessage(message);
        }
    }
}
