/*
 * Turns an image file into a one-page PDF with PDFBox, the page sized to the image so it is drawn
 * at the origin without scaling. Any I/O failure is rethrown as a BusinessException.
 */
package org.selvevia.utils;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * PDF helpers (PDFBox).
 */
public class PDFUtils {

    private PDFUtils() {
    }

    /** Writes a one-page PDF holding the image, the page the size of the image. */
    public static void imageToPDF(File image, File pdf) {
        try (PDDocument document = new PDDocument()) {
            // createFromFileByContent picks the image decoder from the file's bytes, not its name.
            PDImageXObject xObject = PDImageXObject.createFromFileByContent(image, document);
            PDPage page = new PDPage(new PDRectangle(xObject.getWidth(), xObject.getHeight()));
            document.addPage(page);
            // The content stream has to close before save, or the drawing is not written.
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.drawImage(xObject, 0, 0);
            }
            document.save(pdf);
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }
}
