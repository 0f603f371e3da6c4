package org.selvevia.model;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.selvevia.utils.Tools;

public class Enums {

    private Enums() {
    }

    /**
     * Working folders, all under the project root. Config is tracked; the others lie under data/
     * and are created on use.
     */
    public enum Dirs {
        Config("config"),
        Data("data"),
        Tmp("data/tmp"),
        Downloads("data/downloads"),
        Logs("data/logs"),
        Profiles("data/profiles"),
        DB("data/db"),
        RefProducts("data/ref-products"),
        ProductFinder("data/product-finder");

        private final String path;

        Dirs(String path) {
            this.path = path;
        }

        /**
         * The folder, or a file or folder below it; the folder itself and the parent of the result
         * are created.
         */
        public File toPath(String... names) {
            File base = new File(Tools.getRootDir() + path);
            File file = names.length == 0 ? base : FileUtils.getFile(base, names);
            File dir = names.length == 0 ? base : file.getParentFile();
            dir.mkdirs();
            return file;
        }
    }

    /** Which offers of an ASIN count; id is the DOM id of its filter box on Keepa's offer list. */
    public enum SellerType {
        All("ft-allOffers"), Prime("ft-isPrime"), FBM("ft-isFBM");

        public final String id;

        SellerType(String id) {
            this.id = id;
        }
    }

    /** The tone of a feed, as the AI names it. */
    public enum Sentiment {
        Positive, Negative, Neutral;

        /** The constant of the name, in any case; null for none. */
        public static Sentiment parse(String name) {
            for (Sentiment sentiment : values()) {
                if (sentiment.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                    return sentiment;
                }
            }
            return null;
        }
    }
}
