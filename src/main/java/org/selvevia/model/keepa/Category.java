package org.selvevia.model.keepa;

import java.util.ArrayList;
import java.util.List;

/**
 * Root categories the product finder scans: the market, Keepa's option value of the category and
 * the highest sales rank scanned. Names stay free of digits, since range files are named
 * name-from-to.csv.
 */
public enum Category {
    Kitchen(KeepaCountry.JP, "3828871", 200000),
    Toys(KeepaCountry.JP, "637394", 100000);

    public final KeepaCountry country;
    public final String code;
    public final int rank;

    Category(KeepaCountry country, String code, int rank) {
        this.country = country;
        this.code = code;
        this.rank = rank;
    }

    public static List<Category> getListByCountry(KeepaCountry country) {
        List<Category> list = new ArrayList<>();
        for (Category category : values()) {
            if (category.country == country) {
                list.add(category);
            }
        }
        return list;
    }
}
