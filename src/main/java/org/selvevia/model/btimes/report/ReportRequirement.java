package org.selvevia.model.btimes.report;

import java.util.Date;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.model.btimes.pubopinion.TopicKeyword;

import com.alibaba.fastjson2.JSONObject;

import lombok.Data;

/**
 * A report requirement: the public-opinion topic it watches (its name and keywords, as JSON) and
 * the days it covers.
 */
@Data
@Table("report_requirement")
public class ReportRequirement {

    @Id
    private int id;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String name;

    // {"name": "<scheme name>", "keywords": "<keywords>"}
    @Column
    @ColDefine(type = ColType.TEXT)
    private String topicKeyword;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date fromDate;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date toDate;

    /** The topic with the requirement's days. */
    public TopicKeyword parseTopicKeyword() {
        final TopicKeyword keyword = JSONObject.parseObject(topicKeyword, TopicKeyword.class);
        keyword.setFromDate(fromDate);
        keyword.setToDate(toDate);
        return keyword;
    }
}
