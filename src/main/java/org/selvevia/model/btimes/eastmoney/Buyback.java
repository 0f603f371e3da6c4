/*
 * Describes one row of the EastMoney Hong Kong buyback table: getUrlByPage gives the list page to
 * read, getColumnMap says which field each header's cell goes into, and getLogId builds the key
 * that marks the row as uploaded.
 */
package org.selvevia.model.btimes.eastmoney;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A share buyback of a Hong Kong company on one day.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Buyback extends EastMoney {
    private String quantity;
    private String highPrice;
    private String lowPrice;
    private String amount;

    @Override
    public String getUrlByPage(int page) {
        return "https://data.eastmoney.com/hk/buyback.html?page=" + page;
    }

    @Override
    @JSONField(serialize = false)
    public Map<String, String> getColumnMap() {
        // A LinkedHashMap keeps the headers in the order they are put.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("代码", "stockCode");
        map.put("名称", "stockName");
        map.put("回购日期", "publishDate");
        map.put("回购数量(股)", "quantity");
        map.put("最高回购价(港元)", "highPrice");
        map.put("最低回购价(港元)", "lowPrice");
        map.put("回购总额(港元)", "amount");
        return map;
    }

    @Override
    @JSONField(serialize = false)
    public String getLogId() {
        // Stock code, day and quantity together tell buybacks apart, so two rows of one stock on
        // one day with the same quantity share one key.
        return String.format("Buyback-%s-%s-%s", getStockCode(),
                DateFormatUtils.format(getPublishDate(), "yyyy-MM-dd"), quantity);
    }
}
