package org.selvevia.model.btimes.pubopinion;

import java.io.File;
import java.util.Date;

import org.selvevia.model.Enums;

import lombok.Data;

/**
 * A public-opinion topic (a scheme in Sina yuqing): its name, its keywords and the days to crawl.
 */
@Data
public class TopicKeyword {
    private String name;
    private String keywords;
    private Date fromDate;
    private Date toDate;

    /** The name, safe in file names; it tags the topic's feeds and names its files. */
    public String key() {
        return name.trim().replaceAll("[\\s\\\\/:*?\"<>|]+", "_");
    }

    /** The folder of the topic's crawled list files, made when missing. */
    public File toDir() {
        final File dir = Enums.Dirs.Data.toPath("sina-po", key());
        dir.mkdirs();
        return dir;
    }
}
