package org.selvevia.model.btimes.pubopinion;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * A company's public-opinion topic: the keywords watched on the platform, under the company's
 * topic group.
 */
@Data
@Table("feed_topic")
public class FeedTopic {
    @Id
    private int id;

    @Column
    private int companyId;

    @Column
    private String title;

    /** The words the platform watches, separated by spaces. */
    @Column
    private String keywords;

    /** The topic on the platform; 0 while it has none. */
    @Column
    private int platformTopicId;

    /** -1 stops the topic's crawling. */
    @Column
    private int active;
}
