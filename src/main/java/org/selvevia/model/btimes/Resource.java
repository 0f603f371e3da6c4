package org.selvevia.model.btimes;

import java.util.Map;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.impl.jdbc.mysql.MysqlJsonAdaptor;

import lombok.Data;

/**
 * A piece of source material with its embeddings, kept in the local store and found by its slug
 * (stock, category, year, term, page and part).
 */
@Data
@Table("resource")
public class Resource {
    @Id
    private long id;

    @Name
    @Column
    @ColDefine(width = 128)
    private String slug;

    @Column
    @ColDefine(customType = "TEXT")
    private String content;

    @Column
    @ColDefine(width = 32)
    private ResourceCategory category;

    @Column
    @ColDefine(customType = "TEXT", adaptor = MysqlJsonAdaptor.class)
    private Map<String, String> params;

    @Column
    @ColDefine(customType = "TEXT", adaptor = MysqlJsonAdaptor.class)
    private Float[] embeddings;

    /** The kinds of material; sn is the number the slug carries. */
    public enum ResourceCategory {
        FinanceReport(1);

        public final int sn;

        ResourceCategory(int sn) {
            this.sn = sn;
        }
    }
}
