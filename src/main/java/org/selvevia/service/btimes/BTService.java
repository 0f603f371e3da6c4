package org.selvevia.service.btimes;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.openqa.selenium.WebDriver;
import org.selvevia.model.Config;
import org.selvevia.service.BaseService;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.Exceptions;

/**
 * Base of the BT site's services.
 */
public class BTService extends BaseService {

    /** The browser of a worker numbered driverId. */
    public WebDriver startDriver(long driverId) {
        return startDriver(String.valueOf(driverId));
    }

    public void closeDriver(long driverId) {
        closeDriver(String.valueOf(driverId));
    }

    protected Config config;
    /** The admin session of the site, from init. */
    protected Map<String, String> adminCookies;

    /** Loads config/m.&lt;site&gt;.json and signs in to the site's admin. */
    public void init(String site) {
        config = new ConfigLoader().load("m." + site, Config.class);
        try {
            adminCookies = Jsoup.connect(config.getBaseUrl() + "/admin/login")
                    .data("username", config.getAdminUser())
                    .data("password", config.getAdminPassword())
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .execute()
                    .cookies();
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }
}
