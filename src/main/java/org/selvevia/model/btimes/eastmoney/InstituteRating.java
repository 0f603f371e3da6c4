/*
 * Describes one row of the EastMoney Hong Kong institute ratings table: its list page, the field
 * each header's cell goes into, and the key made from stock, institute and day that marks it
 * uploaded.
 */
package org.selvevia.model.btimes.eastmoney;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An institute's rating of a Hong Kong stock, with its target price and the change of it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InstituteRating extends EastMoney {
    /**
     * All four values are Strings, holding the cell text rather than parsed numbers.
     */
    private String institute;
    private String rating;
    private String targetPrice;
    private String targetPriceChange;

    @Override
    public String getUrlByPage(int page) {
        return "https://data.eastmoney.com/hk/institute-rating.html?page=" + page;
    }

    @Override
    @JSONField(serialize = false)
    public Map<String, String> getColumnMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("代码", "stockCode");
        map.put("名称", "stockName");
        map.put("机构", "institute");
        map.put("评级", "rating");
        map.put("目标价(港元)", "targetPrice");
        map.put("目标价变动", "targetPriceChange");
        map.put("日期", "publishDate");
        return map;
    }

    /**
     * serialize = false keeps logId out of the JSON written for the row.
     */
    @Override
    @JSONField(serialize = false)
    public String getLogId() {
        // An institute that rates the same stock twice on one day yields the same key both times.
        return String.format("InstituteRating-%s-%s-%s", getStockCode(), institute,
                DateFormatUtils.format(getPublishDate(), "yyyy-MM-dd"));
    }
}
