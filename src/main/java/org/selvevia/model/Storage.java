/*
 * A row of the storage table: content in an unbounded text column, under an id of at most 255
 * characters, tagged with a free-text category string.
 */
package org.selvevia.model;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * A stored value under a text key.
 */
@Data
@Table("storage")
public class Storage {
    @Name
    @Column
    @ColDefine(width = 255)
    private String id;

    @Column
    private String category;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String content;
}
