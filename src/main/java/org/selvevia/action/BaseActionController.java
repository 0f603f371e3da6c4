/*
 * Routes the control panel's button clicks. A "stop" command asks the running service to stop. Any
 * other command takes a snapshot of the form as an option, saves it under the service's profile
 * and runs the service on a background SwingWorker. The content panel is attached before the
 * worker starts, so the service's success, warn and error calls report the outcome there.
 */
package org.selvevia.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingWorker;

import org.selvevia.model.Exceptions;
import org.selvevia.model.btimes.AIWriterComponents;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.service.btimes.BTService;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.Tools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start and stop buttons of a service's control panel. Start reads the option from the form,
 * saves it under the service's profile, and runs the service on a SwingWorker writing into the
 * content panel; stop stops the service.
 */
public class BaseActionController implements ActionListener {
    private static final Logger logger = LoggerFactory.getLogger(BaseActionController.class);

    private final BTService service;
    private final ContentPanel contentPanel;
    private final AIWriterComponents optionComponents;

    public BaseActionController(BTService service, ContentPanel contentPanel, AIWriterComponents optionComponents) {
        this.service = service;
        this.contentPanel = contentPanel;
        this.optionComponents = optionComponents;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any command other than "stop", including a null one, falls through and starts a run.
        if ("stop".equals(e.getActionCommand())) {
            service.stop();
            // The warning is written at once; the running worker reports its own end separately
            // when the service halts.
            service.warn("停止中...");
            return;
        }
        // The option is read on the event thread before the worker starts, so the run uses a fresh
        // option and later edits to the form don't reach it.
        AIWriterOption option = optionComponents.toOption();
        Tools.saveServiceOption(service.getProfile(), option);
        // This must come before execute, because the service writes its messages to this panel.
        service.setContentPanel(contentPanel);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                try {
                    service.execute(option);
                    service.success("完成");
                } catch (Exceptions.StopRunningException ex) {
                    service.warn("已停止");
                } catch (Exception ex) {
                    // Other failures are logged with the profile and stack trace, and only their
                    // message goes to the panel; nothing is rethrown from the worker.
                    logger.error("Fail to run {}", service.getProfile(), ex);
                    service.error(ex.getMessage());
                }
                return null;
            }
        }.execute();
    }
}
