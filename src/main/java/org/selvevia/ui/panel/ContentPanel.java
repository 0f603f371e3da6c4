package org.selvevia.ui.panel;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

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

    /** From a worker thread the text is set on the event thread, after the messages queued before it. */
    @Override
    public void setText(String text) {
        onEventThread(() -> super.setText(text));
    }

    /** From a worker thread the text is read on the event thread, with the messages queued before it. */
    @Override
    public String getText() {
        String[] text = new String[1];
        onEventThread(() -> text[0] = super.getText());
        return text[0];
    }

    private static void onEventThread(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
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
