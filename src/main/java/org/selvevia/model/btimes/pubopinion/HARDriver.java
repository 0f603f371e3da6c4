package org.selvevia.model.btimes.pubopinion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.events.EventFiringDecorator;
import org.openqa.selenium.support.events.WebDriverListener;

import com.alibaba.fastjson2.JSONObject;

/**
 * Wraps a browser and keeps, for each thread, the responses of the last page it opened through
 * getDriver(): their URLs and bodies, read from Chromium's performance log. Pages are opened one at
 * a time, so threads sharing the browser each get the responses of their own page. It listens to
 * the get calls of the browser it hands out.
 */
public class HARDriver implements WebDriverListener {
    private final WebDriver origin;
    private final WebDriver driver;
    private final ReentrantLock lock = new ReentrantLock();
    private final ThreadLocal<Map<String, String>> responses = ThreadLocal.withInitial(LinkedHashMap::new);

    public HARDriver(WebDriver origin) {
        this.origin = origin;
        this.driver = new EventFiringDecorator<>(this).decorate(origin);
    }

    @Override
    public void beforeGet(WebDriver d, String url) {
        lock.lock();
        origin.manage().logs().get("performance");
    }

    @Override
    public void afterGet(WebDriver d, String url) {
        try {
            responses.set(readResponses());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onError(Object target, Method method, Object[] args, InvocationTargetException e) {
        if ("get".equals(method.getName()) && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public WebDriver getDriver() {
        return driver;
    }

    /** URL to body of the responses of the last page this thread opened. */
    public Map<String, String> getResponses() {
        return responses.get();
    }

    private Map<String, String> readResponses() {
        Map<String, String> result = new LinkedHashMap<>();
        for (LogEntry entry : origin.manage().logs().get("performance")) {
            JSONObject message = JSONObject.parseObject(entry.getMessage()).getJSONObject("message");
            if (!"Network.responseReceived".equals(message.getString("method"))) {
                continue;
            }
            JSONObject params = message.getJSONObject("params");
            try {
                Map<String, Object> body = ((ChromeDriver) origin)
                        .executeCdpCommand("Network.getResponseBody", Map.of("requestId", params.getString("requestId")));
                result.put(params.getJSONObject("response").getString("url"), (String) body.get("body"));
            } catch (WebDriverException e) {
                // a response without a body, such as a redirect
            }
        }
        return result;
    }
}
