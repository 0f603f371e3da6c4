package org.selvevia.model;

import java.awt.Color;

public class Constant {
    public static final Color BLUE = new Color(51, 122, 183);

    private Constant() {
    }
}
