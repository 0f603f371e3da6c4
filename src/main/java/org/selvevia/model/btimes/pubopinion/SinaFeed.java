package org.selvevia.model.btimes.pubopinion;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.utils.RegexUtils;

import com.alibaba.fastjson2.JSONObject;

import lombok.Data;

/**
 * One row of a Sina yuqing (public opinion) search list: a feed, or a comment on a feed. Every
 * declared field is a column of the exported CSV, titled by data/tmp/feed.txt.
 */
@Data
@Table("sina_feed")
public class SinaFeed {

    @Name
    @ColDefine(type = ColType.VARCHAR, width = 64)
    private String id;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 500)
    private String title;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String content;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 120)
    private String author;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date published;

    // The day of publication
    @Column
    @ColDefine(type = ColType.DATE)
    private Date date;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 1000)
    private String webpageUrl;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 1000)
    private String videoUrl;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String captureWebsiteNew;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 40)
    private String originType;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 16)
    private String userOriginLevel;

    @Column
    private int fansNumber;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 60)
    private String city;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String topic;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String domain;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    private String baseDomain;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String platform;

    @Column
    private boolean platformFixed;

    @Column
    private boolean official;

    @Column
    private boolean video;

    @Column
    private boolean comment;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 64)
    private String parentId;

    @Column
    private int crawledComments;

    // A comment's own data: {"content", "author": {...}}
    @Column
    @ColDefine(type = ColType.TEXT)
    private String commentPojoText;

    // The feed a comment is on: {"title", "webpageUrl", "author": {...}}
    @Column
    @ColDefine(type = ColType.TEXT)
    private String contentPojoText;

    // Taken from commentPojoText by parseData
    private String commentAuthorText;

    // Taken from contentPojoText by parseData
    private String contentAuthorText;

    /** Marks a row carrying comment data as a comment and takes out the two authors' JSON. */
    public void parseData() {
        comment = StringUtils.isNotBlank(commentPojoText);
        final JSONObject commentPojo = JSONObject.parseObject(commentPojoText);
        commentAuthorText = commentPojo == null ? null : commentPojo.getString("author");
        final JSONObject contentPojo = JSONObject.parseObject(contentPojoText);
        contentAuthorText = contentPojo == null ? null : contentPojo.getString("author");
    }

    /** The host name of the webpage, e.g. "k.sina.com.cn". */
    public String fullDomain() {
        return RegexUtils.getMatched(webpageUrl, "(?<=://)[^/?#:]+");
    }

    /** The search marks its matches with tags such as <em>; they are dropped. */
    public void stripHTMLTags() {
        title = title == null ? null : title.replaceAll("<[^>]*>", "");
        content = content == null ? null : content.replaceAll("<[^>]*>", "");
    }

    /** The author's latest known data. */
    public void updateAuthorData(final FeedAuthor author) {
        userOriginLevel = author.getUserOriginLevel();
        fansNumber = author.getFansNumber();
        city = author.getCity();
    }

    /** The comment author's latest known data, in commentAuthorText. */
    public void updateCommentAuthorData(final FeedAuthor author) {
        final SinaCommentAuthor commentAuthor = new SinaCommentAuthor();
        commentAuthor.setName(author.getName());
        commentAuthor.setUid(author.getUid());
        commentAuthor.setCity(author.getCity());
        commentAuthor.setFansNumber(author.getFansNumber());
        commentAuthorText = JSONObject.toJSONString(commentAuthor);
    }

    /** The latest known data of the author of the feed commented on, in contentAuthorText. */
    public void updateCommentOriginAuthorData(final FeedAuthor author) {
        final SinaContentAuthor contentAuthor = new SinaContentAuthor();
        contentAuthor.setName(author.getName());
        contentAuthor.setUid(author.getUid());
        contentAuthor.setUserOriginLevel(author.getUserOriginLevel());
        contentAuthor.setFansNumber(author.getFansNumber());
        contentAuthorText = JSONObject.toJSONString(contentAuthor);
    }
}
