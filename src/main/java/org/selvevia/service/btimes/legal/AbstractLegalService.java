/*
 * Base class for the legal services built for each queue message. It copies the manager's
 * database, option and shared flags, and it opens one Memcache container per instance. Subclasses
 * implement run for a single job id.
 */
package org.selvevia.service.btimes.legal;

import com.rabbitmq.client.Channel;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.legal.Search;
import org.selvevia.service.btimes.LegalServiceManager;
import org.selvevia.utils.MemcacheContainer;
import org.nutz.dao.Cnd;

public abstract class AbstractLegalService {
    LegalServiceManager context;
    MySQLDBManager mysql;
    AIWriterOption option;
    Channel channel;
    final AtomicBoolean running;
    final AtomicBoolean pending;
    final MemcacheContainer memcache;

    AbstractLegalService(LegalServiceManager context, AtomicBoolean running, AtomicBoolean pending, Channel channel) {
        this.channel = channel;
        this.context = context;
        this.running = running;
        this.pending = pending;
        this.mysql = context.mysql;
        this.option = context.option;
        // Writes to the option object the manager holds, so every service sees the same character
        // text.
        this.option.setCharacter("你是一名企业的法务顾问，了解中华人民共和国民法典、以及网信办等对媒体内容的法律法规，擅长审查媒体文案中内容违规或侵害名誉权、隐私权等侵权问题");
        this.memcache = new MemcacheContainer(option.isLive());
    }

    public abstract void run(String jobId, int workId);

    List<Search> fetchDoneSearchList(String jobId) {
        Cnd statusCnd = Cnd.where("status", "=", Enums.JobStatus.Stop.key())
                           .or("status", "=", Enums.JobStatus.Done.key());
        // Produces jobId = ? AND (status = Stop OR status = Done), and groups the OR so it cannot
        // override the jobId test.
        Cnd cnd = Cnd.where("jobId", "=", jobId).and(statusCnd.where());
        return mysql.query(Search.class, cnd);
    }
}
