/*
 * Maps one full host name to the site name Sina yuqing shows for it, with its base domain, domain
 * and platform; the host is both the row's name key and the value getPK returns.
 */
package org.selvevia.model.btimes.pubopinion;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.model.PrimaryKey;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The site name Sina yuqing gives the feeds of one host, and the platform of its base domain.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("website_name")
public class WebsiteName extends PrimaryKey {

    @Name
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String fullDomain;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    private String baseDomain;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String domain;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String name;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    private String platform;

    @Override
    public String getPK() {
        return fullDomain;
    }
}
