/*
 * Runs AIAssistant.main on a generated 1200x300 image in the Tmp folder. It checks that main
 * prints the PDF's absolute path and writes a one-page PDF whose media box matches the image size.
 * Any existing image and PDF are saved first and restored afterwards.
 */
package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.selvevia.model.Enums;

/**
 * AIAssistant turns Tmp/plan.jpg into Tmp/plan.jpg.pdf, one page the size of the image, and
 * prints its path.
 */
class AIAssistantTest {

    @Test
    void planImageBecomesPdfBesideIt() throws Exception {
        File image = Enums.Dirs.Tmp.toPath("plan.jpg");
        File pdf = Enums.Dirs.Tmp.toPath("plan.jpg.pdf");
        // A null here records that the file did not exist, so restore deletes it instead of
        // writing content back.
        byte[] savedImage = image.exists() ? Files.readAllBytes(image.toPath()) : null;
        byte[] savedPdf = pdf.exists() ? Files.readAllBytes(pdf.toPath()) : null;
        PrintStream out = System.out;
        try {
            ImageIO.write(new BufferedImage(1200, 300, BufferedImage.TYPE_INT_RGB), "jpg", image);
            // Removing any old PDF means the checks read the one written by this run.
            pdf.delete();
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            AIAssistant.main(new String[0]);
            // stdout is reset before the assertion, so a failure reports to the real console; the
            // finally block resets it again in case main threw.
            System.setOut(out);
            assertEquals(pdf.getAbsolutePath(), printed.toString(StandardCharsets.UTF_8).trim());
            try (PDDocument document = Loader.loadPDF(pdf)) {
                assertEquals(1, document.getNumberOfPages());
                PDRectangle box = document.getPage(0).getMediaBox();
                // The page measures 1200 by 300 units, the image's size in pixels, so each pixel
                // maps to one unit.
                assertEquals(1200, box.getWidth());
                assertEquals(300, box.getHeight());
            }
        } finally {
            System.setOut(out);
            restore(image, savedImage);
            restore(pdf, savedPdf);
        }
    }

    private static void restore(File file, byte[] content) throws Exception {
        if (content == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), content);
        }
    }
}
