package org.selvevia.model.btimes.legal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import lombok.Data;

/**
 * One search of a legal check job. Its problem is the first review of one suspect passage, as
 * JSON: {"target": company, "content": passage, "reason": first review, "keywords": [...]};
 * parseProblem() reads it into target, content, reason and keywords. status holds an
 * Enums.JobStatus key; searchResult the found results as JSON.
 */
@Data
@Table("legal_search")
public class Search {
    @Id
    private int id;

    @Column
    @ColDefine(width = 32)
    private String jobId;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String problem;

    @Column
    private int status;

    @Column
    private String memo;

    @Column
    private Date searchDate;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String searchResult;

    @Column
    private String model;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String result;

    @Column
    private boolean illegal;

    @Column
    private float cost;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String aiResult;

    @Column
    private Date resultDate;

    private String target;
    private String content;
    private String reason;
    private List<String> keywords = new ArrayList<>();

    public void parseProblem() {
        JSONObject json = JSON.parseObject(problem);
        target = json.getString("target");
        content = json.getString("content");
        reason = json.getString("reason");
        keywords = json.getList("keywords", String.class);
    }

    /** The results stored by an earlier search; empty when there are none. */
    public Set<SearchResult> parseSearchResult() {
        if (StringUtils.isBlank(searchResult)) {
            return new HashSet<>();
        }
        return new HashSet<>(JSON.parseArray(searchResult, SearchResult.class));
    }

    public boolean analyzed() {
        return resultDate != null;
    }
}
