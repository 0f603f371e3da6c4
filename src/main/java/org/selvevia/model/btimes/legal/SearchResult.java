package org.selvevia.model.btimes.legal;

import java.util.Date;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.model.PrimaryKey;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One item of a search engine's result page, keyed by its link: the same link found twice, by
 * any engine, is one result.
 */
@Data
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
@Table("legal_search_result")
public class SearchResult extends PrimaryKey {
    @Name
    @Column
    @ColDefine(width = 500)
    @EqualsAndHashCode.Include
    private String link;

    /** The site's name as the result shows it. */
    @Column
    private String name;

    @Column
    private String source;

    @Column
    private int companyId;

    @Column
    @ColDefine(width = 500)
    private String title;

    @Column
    @ColDefine(width = 500)
    private String cleanTitle;

    @Column
    @ColDefine(width = 1000)
    private String description;

    @Column
    private Date publishDate;

    @Override
    public String getPK() {
        return link;
    }

    /** The result as a block of the AI prompt. */
    public String toAnalyzeContent() {
        return String.format("【来源】%s\n【标题】%s\n【链接】%s\n【摘要】%s", name, title, link, description);
    }
}
