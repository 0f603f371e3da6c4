package org.selvevia.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.selvevia.model.Enums;
import org.selvevia.model.keepa.Column;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.service.KeepaBaseService;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import cn.hutool.http.HttpRequest;

/**
 * Calls the Google Apps Script of the sheets, at the URL of config/appscript.json: the seller
 * sheet of each market and seller type, and the new product analyze sheet.
 */
public class AppScriptUtils {

    private AppScriptUtils() {
    }

    /** The store names already in the seller sheet. */
    public static Set<String> readExistingSellerNames(KeepaCountry country, Enums.SellerType sellerType) {
        String body = HttpRequest.get(url()).form("action", "sellers").form("country", country.name())
                .form("sellerType", sellerType.name()).execute().body();
        return new HashSet<>(JSON.parseObject(body).getList("names", String.class));
    }

    /** Appends the store names to the seller sheet; false when the script did not take them. */
    public static boolean appendSellers(List<String> storeNames, KeepaCountry country, Enums.SellerType sellerType) {
        JSONObject request = new JSONObject();
        request.put("action", "appendSellers");
        request.put("country", country.name());
        request.put("sellerType", sellerType.name());
        request.put("names", storeNames);
        return post(request).getBooleanValue("success");
    }

    /** Appends product rows to the new product analyze sheet; toCountry may be null. */
    public static void appendToNewProductAnalyzeSheet(List<Map<Column, String>> rows, KeepaCountry country, KeepaBaseService service, KeepaCountry toCountry) {
        JSONObject request = new JSONObject();
        request.put("action", "appendProducts");
        request.put("country", country.name());
        request.put("toCountry", toCountry == null ? null : toCountry.name());
        request.put("rows", rows);
        JSONObject result = post(request);
        service.info(String.format("Sheet rows appended: %d", result.getIntValue("appended")));
    }

    private static JSONObject post(JSONObject request) {
        return JSON.parseObject(HttpRequest.post(url()).body(request.toJSONString(), "application/json").execute().body());
    }

    private static String url() {
        return new ConfigLoader().load("appscript", JSONObject.class).getString("url");
    }
}
