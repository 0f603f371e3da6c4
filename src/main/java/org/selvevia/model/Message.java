/*
 * A line of panel output paired with a level that carries a color; each static factory builds a
 * message at one fixed level.
 */
package org.selvevia.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One line written to a content panel; the level picks its colour.
 */
@Data
@AllArgsConstructor
public class Message {

    public enum Level {
        /**
         * Each color is a six-digit hex RGB string with a leading hash.
         */
        Info("#333333"), Error("#d9534f"), Warn("#f0ad4e"), Positive("#5cb85c"), Success("#28a745"), Primary("#337ab7");

        public final String color;

        Level(String color) {
            this.color = color;
        }
    }

    /**
     * Both fields can be changed through the Lombok setters; the factories are shorthand for the
     * all-args constructor.
     */
    private Level level;
    private String text;

    public static Message info(String text) {
        return new Message(Level.Info, text);
    }

    public static Message error(String text) {
        return new Message(Level.Error, text);
    }

    public static Message warn(String text) {
        return new Message(Level.Warn, text);
    }

    public static Message positive(String text) {
        return new Message(Level.Positive, text);
    }

    public static Message success(String text) {
        return new Message(Level.Success, text);
    }

    public static Message primary(String text) {
        return new Message(Level.Primary, text);
    }
}
