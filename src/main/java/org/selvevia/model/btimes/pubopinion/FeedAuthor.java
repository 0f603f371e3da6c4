/*
 * Keeps one author per site under a slug of the feed's base domain and the author's name, built
 * from a feed's own author fields, a comment's author or the author of a commented feed. Each
 * public constructor goes through the private one for slug, name and base domain, then copies what
 * its source carries. update merges a newer record into this one and reports whether anything
 * changed.
 */
package org.selvevia.model.btimes.pubopinion;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An author of feeds or comments on one site, keyed "<base domain>:<name>", with the latest data
 * seen of them.
 */
@Data
@NoArgsConstructor
@Table("feed_author")
public class FeedAuthor {

    @Name
    @ColDefine(type = ColType.VARCHAR, width = 255)
    private String slug;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 120)
    private String name;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    private String baseDomain;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 64)
    private String uid;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 16)
    private String userOriginLevel;

    @Column
    private int fansNumber;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 60)
    private String city;

    /** The author of a feed. */
    public FeedAuthor(final SinaFeed feed) {
        this(feed, feed.getAuthor());
        userOriginLevel = feed.getUserOriginLevel();
        fansNumber = feed.getFansNumber();
        city = feed.getCity();
    }

    /** The author of a comment. */
    public FeedAuthor(final SinaCommentAuthor author, final SinaFeed feed) {
        // The base domain comes from the feed, so a comment author is keyed on the site of the
        // feed.
        this(feed, author.getName());
        uid = author.getUid();
        fansNumber = author.getFansNumber();
        city = author.getCity();
    }

    /** The author of the feed a comment is on. */
    public FeedAuthor(final SinaContentAuthor author, final SinaFeed feed) {
        this(feed, author.getName());
        uid = author.getUid();
        fansNumber = author.getFansNumber();
        userOriginLevel = author.getUserOriginLevel();
    }

    private FeedAuthor(final SinaFeed feed, final String name) {
        // For example base domain "sina.com.cn" and name "abc" give "sina.com.cn:abc"; a null part
        // is written as "null".
        this.slug = feed.getBaseDomain() + ":" + name;
        this.name = name;
        this.baseDomain = feed.getBaseDomain();
    }

    /** Takes the newer data that is given and differs; true when something changed. */
    public boolean update(final FeedAuthor newer) {
        // Each field is taken only when the newer value is non-blank, or above 0 for fans, and
        // differs, so missing data never erases stored data; name, slug and base domain are never
        // changed here.
        boolean changed = false;
        if (StringUtils.isNotBlank(newer.uid) && !Objects.equals(uid, newer.uid)) {
            uid = newer.uid;
            changed = true;
        }
        if (StringUtils.isNotBlank(newer.userOriginLevel) && !Objects.equals(userOriginLevel, newer.userOriginLevel)) {
            userOriginLevel = newer.userOriginLevel;
            changed = true;
        }
        // For example stored fans 120 with newer 0 stay 120; newer 150 sets 150 and marks a
        // change.
        if (newer.fansNumber > 0 && fansNumber != newer.fansNumber) {
            fansNumber = newer.fansNumber;
            changed = true;
        }
        if (StringUtils.isNotBlank(newer.city) && !Objects.equals(city, newer.city)) {
            city = newer.city;
            changed = true;
        }
        return changed;
    }
}
