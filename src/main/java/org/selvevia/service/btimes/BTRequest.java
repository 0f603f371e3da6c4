package org.selvevia.service.btimes;

/** Requests to the BT site; ArticleCreator holds one but calls nothing on it. */
public class BTRequest {}
