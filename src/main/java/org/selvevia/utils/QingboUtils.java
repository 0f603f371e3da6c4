package org.selvevia.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.selvevia.model.btimes.legal.LegalCompany;
import org.selvevia.model.btimes.pubopinion.FeedTopic;
import org.selvevia.service.BaseService;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import cn.hutool.http.HttpRequest;
import lombok.Data;

/**
 * Client of the Qingbo public-opinion platform (config/qingbo.json): signing in through the browser,
 * whose session cookie the API calls then carry; topic groups (one per company) and topics; the
 * feed list of a topic by post time range.
 */
public class QingboUtils {
    private static final String SESSION_COOKIE = "gsdata_session";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static volatile String session;

    private QingboUtils() {
    }

    @Data
    public static class QingboConfig {
        private String apiUrl;
        private String siteUrl;
        private List<Account> accounts;
        private int historyMonths;
    }

    @Data
    public static class Account {
        private String username;
        private String password;
    }

    private static QingboConfig config() {
        return new ConfigLoader().load("qingbo", QingboConfig.class);
    }

    public static void access(BaseService svc, WebDriver driver) {
        access(svc, driver, 0);
    }

    /**
     * Signs the browser in with the worker's account when it shows the guest view, then returns to
     * the platform page it was on; the session is kept for the API calls.
     */
    public static void access(BaseService svc, WebDriver driver, int workerId) {
        QingboConfig config = config();
        Account account = config.getAccounts().get(workerId % config.getAccounts().size());
        String back = driver.getCurrentUrl();
        if (!StringUtils.startsWith(back, config.getSiteUrl())) {
            back = config.getSiteUrl() + "/nindex/home";
            driver.get(back);
        }
        if (isGuest(driver)) {
            svc.info("Signing in to Qingbo: " + account.getUsername());
            driver.get(config.getSiteUrl() + "/member/login");
            PageUtils.setValue(driver, By.id("username"), account.getUsername());
            PageUtils.setValue(driver, By.id("password"), account.getPassword());
            PageUtils.click(driver, By.id("login-btn"));
            if (!PageUtils.visible(driver, By.className("user-name"), PageUtils.WaitTime.Normal)) {
                throw new Exceptions.BusinessException("Fail to sign in to Qingbo: " + account.getUsername());
            }
            driver.get(back);
        }
        Cookie cookie = driver.manage().getCookieNamed(SESSION_COOKIE);
        session = cookie == null ? null : cookie.getValue();
    }

    /** The page shows the guest view: not signed in. */
    public static boolean isGuest(WebDriver driver) {
        return PageUtils.exists(driver, By.className("guest"));
    }

    /** The API's whole answer; null, reported to the service, when it fails. */
    private static JSONObject request(String path, Map<String, Object> form, BaseService svc) {
        String body = HttpRequest.post(config().getApiUrl() + path)
                .cookie(SESSION_COOKIE + "=" + session)
                .form(form)
                .execute().body();
        JSONObject result = JSONObject.parseObject(body);
        if (result == null || result.getIntValue("code") != 0) {
            svc.error(String.format("Qingbo API fail: path=%s, result=%s", path, body));
            return null;
        }
        return result;
    }

    public static JSONObject fetchTopics(BaseService svc) {
        return request("/topic/list", new HashMap<>(), svc);
    }

    public static int parseTotalTopics(JSONObject topics) {
        return topics.getJSONObject("data").getIntValue("total");
    }

    /** Takes the platform ids of the group named as the company and the topic named as the topic. */
    public static void syncTopicData(JSONObject topics, LegalCompany company, FeedTopic topic) {
        JSONArray list = topics.getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (StringUtils.equals(item.getString("groupName"), company.getName())) {
                company.setPlatformGroupId(item.getIntValue("groupId"));
            }
            if (StringUtils.equals(item.getString("name"), topic.getTitle())) {
                topic.setPlatformTopicId(item.getIntValue("id"));
            }
        }
    }

    /** The new group's id, or -1 when it fails. */
    public static int createTopicGroup(LegalCompany company, BaseService svc) {
        JSONObject result = request("/group/add", Map.of("name", company.getName()), svc);
        return result == null ? -1 : result.getJSONObject("data").getIntValue("id");
    }

    public static void updateTopicGroup(LegalCompany company, BaseService svc) {
        request("/group/edit", Map.of("id", company.getPlatformGroupId(), "name", company.getName()), svc);
    }

    public static void deleteTopicGroup(LegalCompany company, BaseService svc) {
        request("/group/delete", Map.of("id", company.getPlatformGroupId()), svc);
    }

    /** The new topic's id, or -1 when it fails. */
    public static int createTopic(LegalCompany company, FeedTopic topic, BaseService svc) {
        JSONObject result = request("/topic/add", topicForm(company, topic), svc);
        return result == null ? -1 : result.getJSONObject("data").getIntValue("id");
    }

    public static void updateTopic(LegalCompany company, FeedTopic topic, BaseService svc) {
        Map<String, Object> form = topicForm(company, topic);
        form.put("id", topic.getPlatformTopicId());
        request("/topic/edit", form, svc);
    }

    public static void deleteTopic(FeedTopic topic, BaseService svc) {
        request("/topic/delete", Map.of("id", topic.getPlatformTopicId()), svc);
    }

    private static Map<String, Object> topicForm(LegalCompany company, FeedTopic topic) {
        Map<String, Object> form = new HashMap<>();
        form.put("groupId", company.getPlatformGroupId());
        form.put("name", topic.getTitle());
        form.put("keywords", topic.getKeywords());
        return form;
    }

    /**
     * The whole history the platform keeps, month by month: the first days of the last
     * historyMonths months, the last range ending on the first day of the next month.
     */
    public static List<String[]> getRanges() {
        int months = config().getHistoryMonths();
        Date start = DateUtils.addMonths(DateUtils.truncate(DateHelper.nowDate(), Calendar.MONTH), 1 - months);
        List<String[]> ranges = new ArrayList<>();
        for (int i = 0; i < months; i++) {
            Date end = DateUtils.addMonths(start, 1);
            ranges.add(new String[]{DateFormatUtils.format(start, DATE_FORMAT), DateFormatUtils.format(end, DATE_FORMAT)});
            start = end;
        }
        return ranges;
    }

    /** One page of the topic's feeds posted in the range: data.total and data.list. */
    public static JSONObject crawlPage(FeedTopic topic, int page, int size, String[] range, BaseService svc) {
        Map<String, Object> form = new HashMap<>();
        form.put("topicId", topic.getPlatformTopicId());
        form.put("page", page);
        form.put("size", size);
        form.put("start", range[0]);
        form.put("end", range[1]);
        return request("/feed/list", form, svc);
    }
}
