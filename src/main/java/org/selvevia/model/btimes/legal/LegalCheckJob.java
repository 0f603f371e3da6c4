package org.selvevia.model.btimes.legal;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.model.Enums;

import lombok.Data;

/**
 * A legal check of an article: its searches gather evidence, then their results are summarized
 * into the job's detail row. status and searchStatus hold Enums.JobStatus keys.
 */
@Data
@Table("legal_check_job")
public class LegalCheckJob {
    @Name
    @Column
    @ColDefine(width = 32)
    private String id;

    @Column
    private int status;

    @Column
    private int searchStatus;

    public boolean finished() {
        return status == Enums.JobStatus.Done.key();
    }

    public boolean summarizing() {
        return status == Enums.JobStatus.Summary.key();
    }

    public boolean stopped() {
        return status == Enums.JobStatus.Stop.key();
    }
}
