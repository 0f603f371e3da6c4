package org.selvevia.model.btimes;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Element;

import lombok.Data;

/**
 * An article to post to the BT site admin. contentElm is the parsed content, where the images
 * are found; images maps each image's source URL to its downloaded file.
 */
@Data
public class Article {
    private String status;
    private Category category;
    private String url;
    private String source;
    private String title;
    private String content;
    private Element contentElm;
    private Date date;
    private Map<String, File> images = new LinkedHashMap<>();
}
