package org.selvevia.model.btimes.legal;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * A rule that texts are checked against: where it comes from, its title, its text and its text
 * without markup.
 */
@Data
@Table("legal_rule")
public class Rule {
    @Id
    private int id;

    @Column
    private String source;

    @Column
    @ColDefine(width = 300)
    private String title;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String content;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String cleanContent;
}
