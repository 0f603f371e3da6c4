package org.selvevia.ui.panel;

import java.awt.EventQueue;
import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.selvevia.model.Message;
import org.selvevia.utils.Tools;

/**
 * The output area of a tab: an HTML pane that the services write their messages into, one line
 * each, with the time and the colour of the message's level.
 */
public class ContentPanel extends JTextPane {

    public ContentPanel() {
        setContentType("text/html");
        setEditable(false);
    }

    public void writeMessage(Message message) {
        String html = String.format("<div style=\"color:%s\">[%s] %s</div>", message.getLevel().color,
                Tools.formatTime(System.currentTimeMillis()), StringEscapeUtils.escapeHtml4(message.getText()));
        Runnable append = () -> {
            HTMLDocument doc = (HTMLDocument) getDocument();
            try {
                ((HTMLEditorKit) getEditorKit()).insertHTML(doc, doc.getLength(), html, 0, 0, null);
                setCaretPosition(doc.getLength());
            } catch (BadLocationException | IOException e) {
                throw new IllegalStateException(e);
            }
        };
        if (EventQueue.isDispatchThread()) {
            append.run();
        } else {
            EventQueue.invokeLater(append);
        }
    }
}
