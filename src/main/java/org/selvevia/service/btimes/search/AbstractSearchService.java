/*
 * Shared base for the per-site search jobs. run casts the option, opens the MySQL and local
 * database connections, then calls listenStatus. Subclasses then drive a browser through login,
 * captcha detection and result parsing. searchService maps the concrete profile name onto the
 * SearchService enum, and listenReportStatus aborts work on a report whose status is already
 * finished.
 */
package org.selvevia.service.btimes.search;

import lombok.extern.slf4j.Slf4j;
import org.selvevia.database.LocalDBManager;
import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Exceptions;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.report.ResearchReport;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.BaseService;
import org.selvevia.service.btimes.AIHelper;

@Slf4j
public abstract class AbstractSearchService extends BaseService {

    /**
     * These collaborators are resolved from ApplicationContext when the instance is constructed,
     * not when run starts.
     */
    AIHelper aiHelper = ApplicationContext.getBean(AIHelper.class);
    MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);
    LocalDBManager localDB = ApplicationContext.getBean(LocalDBManager.class);

    AIWriterOption option;

    @Override
    public void run(ServiceOption opt) {
        // Throws ClassCastException if opt is not an AIWriterOption; subclasses read option after
        // calling super.run, so that call must come first.
        this.option = (AIWriterOption) opt;
        mysql.connect();
        localDB.connect();

        listenStatus();
    }

    abstract void login(int driverId);

    abstract void detectCaptcha();

    SearchService searchService() {
        // Strips the suffix from the profile name, e.g. SinaSearchService becomes Sina and maps to
        // SearchService.Sina; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        String serviceName = this.getProfile().replace("SearchService", "");
        return SearchService.valueOf(serviceName);
    }

    void listenReportStatus(int reportId) {
        ResearchReport report = mysql.readById(reportId, ResearchReport.class, this);
        if (report.getStatus().finish()) {
            throw new Exceptions.JobStopException("Report stop already due to: " + report.getStatus().name());
        }
    }

    public enum SearchService {
        Sina,
        Baidu,
        TencentNews,
        TencentVideo,
        Weixin,
        Com163,
        Sohu,
        Toutiao,
        IFeng,
        Baijiahao,
        Weibo,
        HaokanVideo,
        Xiaohongshu,
        Douyin,
        Kuaishou,
    }

}
