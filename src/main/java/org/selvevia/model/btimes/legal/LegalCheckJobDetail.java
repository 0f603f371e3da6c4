package org.selvevia.model.btimes.legal;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * The summary of a legal check job, keyed by the job's id: the AI's answer (rate and summary),
 * the whole AI result, its usage and its cost.
 */
@Data
@Table("legal_check_job_detail")
public class LegalCheckJobDetail {
    @Name
    @Column
    @ColDefine(width = 32)
    private String id;

    @Column
    private float cost;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String result;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String aiResult;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String aiUsage;
}
