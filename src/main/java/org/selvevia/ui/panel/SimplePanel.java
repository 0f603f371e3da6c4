/*
 * Builds a Swing tab around one BaseService, with two buttons above a scrolling ContentPanel. The
 * constructor gives the service that panel as its output target, so the panel exists before any
 * Start. Start reuses or creates the shared queue manager kept under the service's profile and
 * starts it. Stop ends the service before releasing that profile's queue resources.
 */
package org.selvevia.ui.panel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.selvevia.service.BaseService;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.RabbitMQContainer;

/**
 * A queue worker tab: Start consumes the queue named after the service's profile, Stop stops the
 * service and ends the consumer; the service writes into the content panel.
 */
public class SimplePanel extends BasePanel {
    final BaseService service;
    final ContentPanel contentPanel = new ContentPanel();
    final JButton startBtn = new JButton("开始");
    final JButton stopBtn = new JButton("停止");

    public SimplePanel(BaseService service) {
        this.service = service;
        service.setContentPanel(contentPanel);
        setLayout(new BorderLayout(5, 5));
        startBtn.addActionListener(e -> start());
        stopBtn.addActionListener(e -> stop());
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actionPanel.add(startBtn);
        actionPanel.add(stopBtn);
        add(actionPanel, BorderLayout.NORTH);
        add(new JScrollPane(contentPanel), BorderLayout.CENTER);
    }

    private void start() {
        try {
            // computeIfAbsent makes a repeated Start with the same profile reuse the stored
            // manager instead of building a second one.
            RabbitMQContainer.queueManagers.computeIfAbsent(service.getProfile(), k -> new RabbitMQContainer.QueueManager(service)).start();
        } catch (IOException | Exceptions.BusinessException e) {
            // Failures are reported through the service's own output rather than escaping the
            // button handler.
            service.error("Fail to consume queue " + service.getProfile() + ": " + e.getMessage());
        }
    }

    private void stop() {
        service.stop();
        RabbitMQContainer.closeByProfile(service.getProfile());
    }
}
