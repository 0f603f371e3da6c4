package org.selvevia.model.btimes;

/**
 * The BT site's article categories, each with its id on the site.
 */
public enum Category {
    CHINESE_CONCEPT_STOCK(12);

    public final int id;

    Category(int id) {
        this.id = id;
    }
}
