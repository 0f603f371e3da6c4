package org.selvevia.model;

import java.util.Date;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Marks a piece of work as done: its key is the only thing that matters.
 */
@Data
@NoArgsConstructor
@Table("action_log")
public class ActionLog {
    @Name
    @Column
    @ColDefine(width = 255)
    private String id;

    @Column("created_at")
    private Date createdAt;

    public ActionLog(String id) {
        this.id = id;
        this.createdAt = new Date();
    }
}
