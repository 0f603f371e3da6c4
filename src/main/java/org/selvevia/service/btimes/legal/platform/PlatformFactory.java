/*
 * Builds the platform parser for a source by reflection. The enum constant's name is used as a
 * class name in the same package as AbstractLinkPlatform, and that class's public (Document, Link,
 * WebDriver) constructor is called.
 */
package org.selvevia.service.btimes.legal.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.selvevia.model.Enums;
import org.selvevia.model.btimes.Link;
import org.selvevia.utils.Exceptions;
import org.jsoup.nodes.Document;
import org.openqa.selenium.WebDriver;

public class PlatformFactory {
    // the platform class in this package is named after the enum constant
    public static AbstractLinkPlatform create(Enums.SourcePlatform platform, Document doc, Link link, WebDriver driver) {
        try {
            String packageName = AbstractLinkPlatform.class.getPackage().getName();
            // A constant named Sina would load this package's Sina class. A missing class, or one
            // without that public constructor, ends in BusinessException.
            Class<?> clazz = Class.forName(packageName + "." + platform.name());
            Constructor<?> constructor = clazz.getConstructor(Document.class, Link.class, WebDriver.class);
            Object instance = constructor.newInstance(doc, link, driver);
            return (AbstractLinkPlatform) instance;
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException |
                 InvocationTargetException e) {
            throw new Exceptions.BusinessException(e);
        }
    }
}
