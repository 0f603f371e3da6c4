/*
 * Describes one row of the EastMoney Hong Kong institute holdings table, through the same three
 * hooks as the other EastMoney rows: list page, header-to-field map and upload key.
 */
package org.selvevia.model.btimes.eastmoney;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An institute's holding of a Hong Kong stock as of a change date.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InstituteHold extends EastMoney {
    private String institute;
    private String holdQuantity;
    private String holdRatio;

    @Override
    public String getUrlByPage(int page) {
        return "https://data.eastmoney.com/hk/institute-hold.html?page=" + page;
    }

    /**
     * serialize = false keeps this getter out of the row's JSON, where fastjson would otherwise
     * write it as a columnMap property.
     */
    @Override
    @JSONField(serialize = false)
    public Map<String, String> getColumnMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("代码", "stockCode");
        map.put("名称", "stockName");
        map.put("机构名称", "institute");
        map.put("持股数量(股)", "holdQuantity");
        map.put("持股比例(%)", "holdRatio");
        map.put("变动日期", "publishDate");
        return map;
    }

    @Override
    @JSONField(serialize = false)
    public String getLogId() {
        // The key is stock code, institute and change day, so each new change day of a holding
        // gets its own key.
        return String.format("InstituteHold-%s-%s-%s", getStockCode(), institute,
                DateFormatUtils.format(getPublishDate(), "yyyy-MM-dd"));
    }
}
