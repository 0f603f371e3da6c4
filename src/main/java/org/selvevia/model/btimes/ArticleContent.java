package org.selvevia.model.btimes;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * The HTML body of a BT site article (its ar_article_content table), by the article's ar_id.
 */
@Data
@Table("ar_article_content")
public class ArticleContent {
    @Name
    @Column
    private String ar_id;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String ar_content;
}
