/*
 * Entry point that obtains a YouzanExporter from the application context and calls its run method.
 */
package org.selvevia.service.btimes;

import org.selvevia.service.ApplicationContext;

public class YouzanExporter {

    private void run() {
    }

    public static void main(String[] args) {
        YouzanExporter exporter = ApplicationContext.getBean(YouzanExporter.class);
        exporter.run();
    }
}
