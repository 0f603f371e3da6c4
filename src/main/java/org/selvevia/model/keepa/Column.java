package org.selvevia.model.keepa;

/**
 * Columns of a combined product row. A column with a header is read from Keepa's CSV reports by
 * that header (units in cm and g, as after CSVUtils.convertUnits); a Ref column holds the value of
 * the reference market.
 */
public enum Column {
    Name("Name"),
    ASIN("ASIN"),
    Title("Title"),
    Brand("Brand"),
    SalesRank("Sales Rank: Current"),
    BuyBox("Buy Box: Current"),
    Length("Package: Length (cm)"),
    Width("Package: Width (cm)"),
    Height("Package: Height (cm)"),
    Dimension("Package: Dimension (cm³)"),
    Weight("Package: Weight (g)"),
    RefSalesRank(null),
    RefBuyBox(null),
    RefDimension(null),
    RefWeight(null);

    public final String header;

    Column(String header) {
        this.header = header;
    }

    /** The column of a report header; null for a column the rows don't keep. */
    public static Column parse(String header) {
        for (Column column : values()) {
            if (column.header != null && column.header.equals(header == null ? null : header.trim())) {
                return column;
            }
        }
        return null;
    }

    /** The reference-market column of this one; null when it has none. */
    public Column ref() {
        for (Column column : values()) {
            if (column.name().equals("Ref" + name())) {
                return column;
            }
        }
        return null;
    }
}
