package org.selvevia.service;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.selvevia.model.Config;
import org.selvevia.model.WebApiResult;
import org.selvevia.utils.BTPageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson2.JSONException;

/**
 * Calls the BT site API at the config's base URL, with its API key.
 */
public class ApiRequest {
    private static final Logger logger = LoggerFactory.getLogger(ApiRequest.class);

    /** Posts the JSON content to the path; what the API answers, or null when the call fails. */
    public WebApiResult post(String path, String content, Config config) {
        try {
            return BTPageUtils.post(Jsoup.connect(config.getBaseUrl() + path)
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .header("X-Api-Key", config.getApiKey())
                    .requestBody(content));
        } catch (IOException | JSONException e) {
            logger.error("Unable to post to {}", path, e);
            return null;
        }
    }
}
