package org.selvevia.service.btimes;

import org.openqa.selenium.WebDriver;
import org.selvevia.service.BaseService;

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
}
