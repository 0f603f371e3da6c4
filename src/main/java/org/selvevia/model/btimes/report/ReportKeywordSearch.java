/*
 * Records one keyword search job for a report on a given search service in the
 * report_keyword_search table, along with its status, run date and crawl date.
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
@Table("report_keyword_search")
public class ReportKeywordSearch extends PrimaryKey {

    @Id
    private int id;

    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String slug;

    /**
     * The no-argument constructor leaves this as Pending, while the all-arguments constructor
     * takes the status it is given.
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 12)
    private Enums.JobStatus status = Enums.JobStatus.Pending;

    @Column
    @ColDefine(type = ColType.INT)
    private int keywordId;

    @Column
    @ColDefine(type = ColType.INT)
    private int reportId;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 80)
    private AbstractSearchService.SearchService searchService;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date date;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date crawlDate;

    /**
     * Joins keywordId and the service's string form with a hyphen. reportId is left out, so the
     * same keyword and service under two reports give equal keys.
     */
    @Override
    public String getPK() {
        return keywordId + "-" + searchService;
    }

}
