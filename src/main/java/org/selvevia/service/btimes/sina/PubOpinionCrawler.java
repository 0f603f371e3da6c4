/*
 * Loads exported public-opinion JSON files from a temp folder into feed and feed-content rows, and
 * run connects the database before importing every file. The remaining methods start, use and
 * close a WebDriver for each entity id, under a profile key built from the service profile and
 * that id.
 */
package org.selvevia.service.btimes.sina;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.inject.Inject;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.model.btimes.pubopinion.FeedContent;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.BTService;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.Tools;
import org.openqa.selenium.WebDriver;

public class PubOpinionCrawler extends BTService {
    @Inject
    private MySQLDBManager mysql;
    private WebDriverManager webDriverManager;

    @Override
    public <T extends ServiceOption> void run(T option) {
        this.mysql.connect(option.isLive());
        importList();
    }

    private void importList() {
        File dir = Enums.Dirs.Tmp.toPath("太极集团");
        // Reads only regular files and skips subfolders.
        File[] files = dir.listFiles(File::isFile);
        for (File file : files) {
            String content = Tools.readFileToString(file);
            JSONObject object = JSONObject.parseObject(content);
            // Each file must hold data.icontentCommonNetList as an array of row objects.
            JSONArray rows = object.getJSONObject("data").getJSONArray("icontentCommonNetList");
            for (int i = 0; i < rows.size(); i++) {
                String row = rows.getString(i);
                try {
                    // The same row JSON is mapped twice, onto Feed and onto FeedContent, so both
                    // tables get their fields from one record.
                    Feed feed = JSONObject.parseObject(row, Feed.class);
                    FeedContent feedContent = JSONObject.parseObject(row, FeedContent.class);
                    mysql.save(feed, Feed.class);
                    mysql.save(feedContent, FeedContent.class);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
        System.out.println("Done");
    }

    private void crawlList(List<Integer> entityIds) {
        for (int entityId : entityIds) {
            crawlEntity(entityId);
        }
    }

    private void crawlEntity(int entityId) {
        WebDriver driver = startDriver(entityId);
        driver.get("http://yuqing.sina.com/");
    }

    private WebDriver startDriver(int driverId) {
        String profile = getProfile() + "-" + driverId;
        // Headless drivers use a separate key, so profile-3 and profile-3-headless are different
        // drivers.
        if (option.isHeadless()) {
            profile += "-" + "headless";
        }
        WebDriver driver = webDriverManager.start(profile);
        driver.manage().window().maximize();
        return driver;
    }

    private void closeDriver(int driverId) {
        String profile = getProfile() + "-" + driverId;
        webDriverManager.closeDriver(profile);
        // Closes both key variants because the caller passes only the id, not whether the driver
        // was headless.
        webDriverManager.closeDriver(profile + "-" + "headless");
    }

    private List<Integer> fetchEntityId() {
        return Arrays.asList(5505138, 5505173, 5505215);
    }

    private <T extends ServiceOption> void init(T option) {
        this.mysql.connect(option.isLive());
    }

    public static void main(String[] args) {
        PubOpinionCrawler bean = ApplicationContext.getBean(PubOpinionCrawler.class);
        // Runs with a fresh default option, and only isLive is read from it on this path.
        bean.run(new AIWriterOption());
    }
}
