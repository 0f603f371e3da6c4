/*
 * Stores one search result tied to a report and keyword in the report_feed table: its URL, title,
 * summary, dates, origin, engagement counts and sentiment. Rows carry both a numeric @Id and a
 * string @Name slug, while getPK builds a separate key from the report and URL.
 */
package org.selvevia.model.btimes.report;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.selvevia.model.Enums;
import org.selvevia.model.PrimaryKey;
import org.selvevia.service.btimes.search.AbstractSearchService;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Table("report_feed")
public class ReportFeed extends PrimaryKey {

    @Id
    private int id;

    /**
     * The slug is the Nutz name key, up to 400 characters.
     */
    @Name
    @ColDefine(type = ColType.VARCHAR, width = 400)
    private String slug;

    @Column
    @ColDefine(type = ColType.INT)
    private int reportId;

    @Column
    @ColDefine(type = ColType.INT)
    private int keywordId;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 355)
    private String url;

    @Column
    @ColDefine(type = ColType.BOOLEAN)
    private boolean video;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 600)
    private String title;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String summary;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date publishDate;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date crawlDate;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 80)
    private String platform;

    /**
     * The enum is kept as text in an 80-character column.
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 80)
    private AbstractSearchService.SearchService searchService;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 80)
    private String source;

    @Column
    @ColDefine(type = ColType.INT)
    private int comments;

    @Column
    @ColDefine(type = ColType.INT)
    private int shares;

    @Column
    @ColDefine(type = ColType.INT)
    private int likes;

    @Column
    @ColDefine(type = ColType.INT)
    private int followers;

    @Column
    @ColDefine(type = ColType.INT)
    private int views;

    /**
     * Sentiment is stored as text in an 8-character column, so each stored value must fit that
     * width.
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 8)
    private Enums.Sentiment sentiment;

    @Column
    @ColDefine(type = ColType.INT)
    private int sn;

    /**
     * Joins reportId and url with a hyphen, so reportId 7 and url "abc" give "7-abc". A null url
     * yields "7-null" through string concatenation, and the same URL under two reports gives two
     * distinct keys.
     */
    @Override
    public String getPK() {
        return reportId + "-" + url;
    }
}
