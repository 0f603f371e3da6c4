package org.selvevia.model.amazon;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.model.keepa.KeepaCountry;

import lombok.Data;

/**
 * A product of one Amazon market as crawled from its page: the name, the first five detail bullets,
 * the questions with their answers and the reviews, each kept as text with one item per line.
 */
@Data
@Table("amazon_product")
public class Product {

    /** A stored product older than this is crawled again. */
    public static final int EXPIRE_DAYS = 30;

    @Name
    private String id;

    @Column
    private String asin;

    @Column
    private KeepaCountry country;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String name;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String detail5;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String qa;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String reviews;

    @Column
    private Date date;

    /** The place of the product in the current run, such as "0/3"; not stored. */
    private String seq;

    public void formatId() {
        this.id = asin + "-" + country.name();
    }

    public String url() {
        return String.format("https://www.amazon.%s/dp/%s", country.domain, asin);
    }

    public String qaUrl() {
        return String.format("https://www.amazon.%s/ask/questions/asin/%s", country.domain, asin);
    }

    public String label() {
        return String.format("%s[%s]", asin, country);
    }

    public String labelFull() {
        return String.format("%s %s", label(), StringUtils.defaultString(name));
    }

    public boolean expired() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -EXPIRE_DAYS);
        return date == null || date.before(calendar.getTime());
    }

    /**
     * The properties as html, each under its name; each property's html, headed by the ASIN, is
     * also appended to its builder in all.
     */
    public String formatSearchResult(Property[] properties, Map<Property, StringBuilder> all, String asin) {
        StringBuilder sb = new StringBuilder();
        for (Property property : properties) {
            String html = StringEscapeUtils.escapeHtml4(StringUtils.defaultString(valueOf(property))).replace("\n", "<br>");
            sb.append("<p><i>").append(property.name()).append("</i></p><p>").append(html).append("</p>");
            all.computeIfAbsent(property, k -> new StringBuilder())
                    .append("<p><b>").append(asin).append("</b></p><p>").append(html).append("</p><hr>");
        }
        return sb.toString();
    }

    private String valueOf(Property property) {
        switch (property) {
            case Name:
                return name;
            case Detail5:
                return detail5;
            case QA:
                return qa;
            default:
                return reviews;
        }
    }
}
