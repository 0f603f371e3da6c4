package org.selvevia.model.amazon;

/**
 * The properties of a product that are searched and exported: each has its database column and the
 * name of the html file its results are written to.
 */
public enum Property {
    Name("name", "name"), Detail5("detail5", "detail5"), QA("qa", "qa"), Reviews("reviews", "reviews");

    public final String column;
    public final String fileName;

    Property(String column, String fileName) {
        this.column = column;
        this.fileName = fileName;
    }
}
