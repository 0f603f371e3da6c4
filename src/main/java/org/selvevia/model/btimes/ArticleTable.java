package org.selvevia.model.btimes;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * An article of the BT site (its ar_article table): title, deleted flag and status.
 */
@Data
@Table("ar_article")
public class ArticleTable {
    @Id
    private int ar_id;

    @Column
    @ColDefine(width = 300)
    private String ar_title;

    @Column
    private int ar_del;

    @Column
    private int ar_status;
}
