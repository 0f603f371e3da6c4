package org.selvevia.service.btimes.search;

public class BaiduSearchService extends AbstractSearchService {


    /**
     * Search runs without a session on this site.
     */
    @Override
    void login(int driverId) {
        // Don't prompt login for baidu
    }

    @Override
    void detectCaptcha() {

    }
}
