/*
 * Shows a window that turns typed lines into a PDF of printable labels in a chosen label format.
 * The action needs no target path and no configuration. run builds the window once and afterwards
 * only shows it again, so the typed text is still there after the window is closed. The format
 * list is read from property files in a settings directory, with a default format when none can be
 * used. The generate button asks for a PDF file and passes the non-empty, trimmed input lines and
 * the selected format to LabelGenerator.
 */
package de.qualenor.rd.ui;

import com.google.common.base.Splitter;
import com.google.common.io.PatternFilenameFilter;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.qualenor.rd.LabelGenerator;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * {@link GuiAction} that starts the label generator.
 */
public class LabelGeneratorGUI extends GuiAction {
    public static String TITLE = Msg.get("LabelGeneratorGUI.title");
    public static String EXTENSION = ".pdf";

    protected JFrame frame;

    public LabelGeneratorGUI(AbstractGUI gui) {
        super(gui, TITLE);
    }

    @Override
    public ActionTargetType getActionTarget() {
        return ActionTargetType.NONE;
    }

    @Override
    public boolean requiresConfig() {
        return false;
    }

    public void run(String target) {
        if (frame == null) {
            initComponents();
        }
        frame.setVisible(true);
    }

    /**
     * Layout the necessary GUI components.
     */
    protected void initComponents() {
        frame = gui.createFrame(TITLE);
        // One 300px content column between margins; the rows hold the help text, the format
        // choice, the 500px input area and the button bar, separated by gaps.
        PanelBuilder b = new PanelBuilder(new FormLayout("5dlu,300px,5dlu", "5dlu,80px,10dlu,pref,10dlu,fill:500px,5dlu,pref,5dlu"));
        CellConstraints cc = new CellConstraints();
        JTextArea manual = new JTextArea();
        manual.setEditable(false);
        // A null background lets the read-only help text blend into the window instead of looking
        // like an input field.
        manual.setBackground(null);
        manual.setBorder(null);
        manual.setLineWrap(true);
        manual.setWrapStyleWord(true);
        manual.setForeground(Color.DARK_GRAY);
        manual.setText(Msg.get("LabelGeneratorGUI.help"));
        b.add(manual, cc.xy(2, 2));
        final JComboBox formats = new JComboBox(searchLabelFormats());
        b.add(formats, cc.xy(2, 4));
        final JTextArea input = new JTextArea();
        b.add(new CustomScrollPane(input), cc.xy(2, 6));
        final JButton ok = new JButton(Msg.get("LabelGeneratorGUI.generate"));
        // Starts disabled because the input is empty; the document listener below enables it once
        // non-blank text is entered.
        ok.setEnabled(false);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                File file = null;
                // Loops until the user confirms a file or cancels; declining to overwrite clears
                // file and shows the dialog again.
                do {
                    if (jfc.showSaveDialog(frame) == JFileChooser.CANCEL_OPTION) {
                        return;
                    }
                    file = jfc.getSelectedFile();
                    // The check ignores case, so "labels.PDF" is kept as it is, while "labels"
                    // becomes "labels.pdf".
                    if (!file.getName().toLowerCase().endsWith(EXTENSION)) {
                        file = new File(file.getPath() + EXTENSION);
                    }
                    // The overwrite question refers to the final name, including an appended
                    // extension.
                    if (file.exists()) {
                        if (AbstractGUI.showQuestion(Msg.get("LabelGeneratorGUI.saveOverwrite", file.getName()), false) == JOptionPane.NO_OPTION) {
                            file = null;
                        }
                    }
                } while (file == null);
                // Each line becomes one label; surrounding whitespace is trimmed and blank lines
                // are dropped.
                Iterable<String> labels = Splitter.on("\n").trimResults().omitEmptyStrings().split(input.getText());
                LabelGenerator g = new LabelGenerator((LabelGenerator.LabelDimensions) formats.getSelectedItem());
                if (!g.generateLabels(labels, file)) {
                    AbstractGUI.showMessage(Msg.get("LabelGeneratorGUI.errorOnGenerating"));
                }
            }
        });
        final JButton cancel = new JButton(Msg.get("close"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the window; run shows the same frame again with its contents intact.
                frame.setVisible(false);
            }
        });
        input.getDocument().addDocumentListener(new DocumentListener() {
            public void adjustOKStatus(JTextArea input, JButton ok) {
                // Only whitespace still counts as empty, so the button stays disabled for input
                // made of spaces or blank lines.
                ok.setEnabled(!input.getText().trim().isEmpty());
            }

            public void removeUpdate(DocumentEvent e) {
                adjustOKStatus(input, ok);
            }

            public void insertUpdate(DocumentEvent e) {
                adjustOKStatus(input, ok);
            }

            public void changedUpdate(DocumentEvent e) {
                adjustOKStatus(input, ok);
            }
        });
        ButtonBarBuilder bb = new ButtonBarBuilder();
        bb.addGridded(ok);
        bb.addGridded(cancel);
        b.add(bb.getPanel(), cc.xy(2, 8));
        frame.getContentPane().add(b.getPanel(), BorderLayout.CENTER);
        frame.validate();
        frame.pack();
    }

    private LabelGenerator.LabelDimensions[] searchLabelFormats() {
        List<LabelGenerator.LabelDimensions> formats = new ArrayList<LabelGenerator.LabelDimensions>();
        // A relative path, so it is resolved against the process's working directory.
        File dir = new File("settings");
        String[] fnames = dir.list(new PatternFilenameFilter(".*\\.properties"));
        // the settings directory may be missing, then the default format is used
        if (fnames != null) {
            for (String fname : fnames) {
                try {
                    Properties p = new Properties();
                    try (FileReader reader = new FileReader(new File(dir, fname))) {
                        p.load(reader);
                    }
                    String title = p.getProperty("label.title", "");
                    // Files without a label title are skipped, so the settings directory can hold
                    // other property files.
                    if (title.isEmpty()) {
                        continue;
                    }
                    formats.add(new LabelGenerator.LabelDimensions(
                                    title,
                                    getFloat(p, "label.labelHeight"),
                                    getFloat(p, "label.labelWidth"),
                                    getInt(p, "label.labelsPerRow"),
                                    getInt(p, "label.labelsPerPage"),
                                    getFloat(p, "label.marginTop"),
                                    getFloat(p, "label.marginLeft"),
                                    getFloat(p, "label.gapLeft")));
                } catch (Exception e) {
                    Logging.debug("Error while reading label properties", e);
                }
            }
        }
        // Ensures the combo box always has at least one format to choose.
        if (formats.size() == 0) {
            formats.add(LabelGenerator.LabelDimensions.createDefault());
        }
        return formats.toArray(new LabelGenerator.LabelDimensions[formats.size()]);
    }

    /**
     * Parse a single integer from a Java properties file.
     * @param p Java properties object containing the value
     * @param key Key within the properties
     * @return Retrieved value from the properties
     */
    protected static int getInt(Properties p, String key) {
        // A missing key yields 0; text that is not an integer throws NumberFormatException.
        String repr = p.getProperty(key, "0");
        return Integer.parseInt(repr);
    }

    /**
     * Parses a floating point value from a properties file,
     * being able to deal with units of the value in millimeters (mm),
     * centimeters (cm) or inches (in or "); values without a unit
     * are taken as points.
     * @param p Java properties object containing the value
     * @param key Key within the properties
     * @return Retrieved value from the properties in points
     */
    protected static float getFloat(Properties p, String key) {
        Map<String, Float> units = new HashMap<String, Float>();
        units.put("mm", LabelGenerator.MM);
        units.put("cm", LabelGenerator.CM);
        units.put("in", LabelGenerator.INCH);
        // Both "in" and a double quote stand for inches.
        units.put("\"", LabelGenerator.INCH);

        // A decimal comma is accepted: "2,5 cm" becomes "2.5 cm".
        String repr = p.getProperty(key, "0").replace(",", ".");
        float unit = 1.0f;
        for (String u : units.keySet()) {
            // The first unit found in the text is stripped and its factor applied, so "2.5 cm"
            // parses as 2.5 times CM; without a unit the factor stays 1.0 and a missing key gives
            // 0.
            if (repr.contains(u)) {
                repr = repr.replace(u, "").trim();
                unit = units.get(u);
                break;
            }
        }
        return Float.parseFloat(repr) * unit;
    }
}
