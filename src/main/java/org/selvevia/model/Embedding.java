package org.selvevia.model;

/** The embeddings of a text; ArticleCreator only names it as the type of its lookup. */
public class Embedding {}
