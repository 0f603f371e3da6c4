package org.selvevia.model.keepa;

/**
 * The Amazon markets, each with Keepa's numeric domain id and its Amazon domain ending.
 */
public enum KeepaCountry {
    US(1, "com"), GB(2, "co.uk"), DE(3, "de"), FR(4, "fr"), JP(5, "co.jp"), CA(6, "ca"), IT(8, "it"), ES(9, "es"),
    IN(10, "in"), MX(11, "com.mx");

    public final int no;
    public final String domain;

    KeepaCountry(int no, String domain) {
        this.no = no;
        this.domain = domain;
    }

    /** The market of an enum name, in any case. */
    public static KeepaCountry parse(String name) {
        return valueOf(name.trim().toUpperCase());
    }
}
