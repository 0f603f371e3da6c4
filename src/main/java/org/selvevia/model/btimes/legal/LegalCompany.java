package org.selvevia.model.btimes.legal;

import java.util.Date;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * A company whose public opinion and legal standing are watched.
 */
@Data
@Table("legal_company")
public class LegalCompany {
    @Id
    private int id;

    @Column
    private String name;

    /** The company's topic group on the public-opinion platform; 0 while it has none. */
    @Column
    private int platformGroupId;

    @Column
    private Date crawlDate;
}
