/*
 * Holds the Swing controls for one AIWriterOption. The constructor copies an option's values into
 * them, toOption() reads the current selections into a new option, and aiServicePanel() lays out
 * the service and model boxes. The controls are created once per instance, so the panel and
 * toOption share the same components and their state.
 */
package org.selvevia.model.btimes;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.selvevia.model.Enums;
import org.selvevia.utils.UITools;

import lombok.Getter;

/**
 * The form of an AIWriterOption: built from the option, read back into a new one by toOption().
 */
@Getter
public class AIWriterComponents {
    private final JComboBox<ServiceType> serviceTypeBox = new JComboBox<>(ServiceType.values());
    private final JComboBox<Enums.GPTModel> gptModelBox = new JComboBox<>(Enums.GPTModel.values());
    /**
     * Both spinners start at 1 and accept nothing below 1; the constructor raises smaller stored
     * values to match.
     */
    private final JSpinner searchResultNum = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
    private final JSpinner concurrentJobsNum = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
    private final JCheckBox headless = new JCheckBox("无界面浏览器");
    private final JCheckBox live = new JCheckBox("Live Environment");
    private final JComboBox<Enums.SearchEngine> searchEngineBox = new JComboBox<>(Enums.SearchEngine.values());

    public AIWriterComponents(AIWriterOption option) {
        serviceTypeBox.setSelectedItem(option.getServiceType());
        gptModelBox.setSelectedItem(option.getGptModel());
        // For example, a stored searchResultNum of 0 shows as 1, so toOption would then save 1.
        searchResultNum.setValue(Math.max(1, option.getSearchResultNum()));
        concurrentJobsNum.setValue(Math.max(1, option.getConcurrentJobsNum()));
        headless.setSelected(option.isHeadless());
        live.setSelected(option.isLive());
        // zhLang and character have no control here, so they are not shown on the form.
        searchEngineBox.setSelectedItem(option.getSearchEngine());
    }

    public AIWriterOption toOption() {
        // Starts from the class defaults, so zhLang, character and the queue fields come back at
        // their defaults, not at the values the form was built from.
        AIWriterOption option = new AIWriterOption();
        option.setServiceType((ServiceType) serviceTypeBox.getSelectedItem());
        option.setGptModel((Enums.GPTModel) gptModelBox.getSelectedItem());
        // These casts hold because both spinners were built with int arguments, which gives them
        // Integer values.
        option.setSearchResultNum((Integer) searchResultNum.getValue());
        option.setConcurrentJobsNum((Integer) concurrentJobsNum.getValue());
        option.setHeadless(headless.isSelected());
        option.setLive(live.isSelected());
        option.setSearchEngine((Enums.SearchEngine) searchEngineBox.getSelectedItem());
        return option;
    }

    /** The AI service and model rows, under a titled border. */
    public JPanel aiServicePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("AI服务"));
        // Only these two boxes go on this panel; the other controls are reached through the Lombok
        // getters.
        panel.add(UITools.initRowPair(new JLabel("服务"), serviceTypeBox, 100, 200));
        panel.add(UITools.initRowPair(new JLabel("模型"), gptModelBox, 100, 200));
        return panel;
    }
}
