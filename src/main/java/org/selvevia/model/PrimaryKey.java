package org.selvevia.model;

/**
 * An entity that can name its own primary key as text.
 */
public abstract class PrimaryKey {

    public abstract String getPK();
}
