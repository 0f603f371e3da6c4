/*
 * Holds one public-opinion item of a company's topic: the news fields as fetched, flags for
 * whether its content was fetched and whether it was analyzed, and the AI's cost, usage, raw
 * result and verdicts.
 */
package org.selvevia.model.btimes.pubopinion;

import java.util.Date;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.model.Enums;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.Data;

/**
 * One public-opinion item of a company's topic, with what the AI made of it.
 */
@Data
@Table("feed")
public class Feed {
    @Id
    private int id;

    @Name
    @Column
    private String newsId;

    @Column
    private String newsSimHash;

    @Column
    @ColDefine(width = 300)
    private String newsTitle;

    @Column
    @ColDefine(width = 300)
    private String originNewsTitle;

    @Column
    private Date newsPosttime;

    @Column
    private int topicId;

    @Column
    private int companyId;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String newsDigest;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String originNewsDigest;

    /**
     * In JSON this field is read and written under the name news_ocr rather than newsOCR.
     */
    @Column
    @ColDefine(type = ColType.TEXT)
    @JSONField(name = "news_ocr")
    private String newsOCR;

    @Column
    private boolean contentFetched;

    @Column
    private boolean analyzed;

    @Column
    private double cost;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String aiUsage;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String aiResult;

    @Column
    private Enums.Sentiment sentiment;

    /**
     * insult, illegal and related are Boolean objects, so besides true and false they can hold
     * null, unlike the primitive flags above.
     */
    @Column
    private Boolean insult;

    @Column
    private Boolean illegal;

    @Column
    private Boolean related;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String reason;
}
