package org.selvevia.model.btimes.eastmoney;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A row of an EastMoney Hong Kong data table. Each table names its list URL and maps its header
 * texts to the fields the cells go into; "publishDate" is the date column.
 */
@Data
public abstract class EastMoney {
    private String entityType;
    private String stockCode;
    private String stockName;
    @JSONField(format = "yyyy-MM-dd")
    private Date publishDate;

    /** The list page of the table. */
    public abstract String getUrlByPage(int page);

    /** Header text as the page shows it -> field name. */
    public abstract Map<String, String> getColumnMap();

    /** The key that marks the row as uploaded. */
    public abstract String getLogId();

    public void pubDate(Date date) {
        this.publishDate = date;
    }

    public Date pubDate() {
        return publishDate;
    }
}
