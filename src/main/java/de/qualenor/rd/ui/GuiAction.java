package de.qualenor.rd.ui;

import de.qualenor.rd.Configuration;
import de.qualenor.rd.Msg;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Abstract class implementing a GuiAction, an action
 * started through some gui elements (like menu items or
 * buttons).
 */
public abstract class GuiAction extends AbstractAction {
    /**
     * Action target types (what does the action operate on?)
     */
    public enum ActionTargetType { FILE, DIRECTORY, STORED_DIRECTORY, PATH, NONE };
    /**
     * Ellipsis to be displayed with buttons whose
     * action requires some additional input (e.g. a file
     * or directory selection).
     */
    public static final String ELLIPSIS = "...";

    /**
     * The name holds the plain label; getValue appends the ellipsis when the action prompts for a
     * path.
     */
    protected AbstractGUI gui;
    protected String name;

    /**
     * Constructor
     *
     */
    public GuiAction(AbstractGUI gui, String name) {
        this.gui = gui;
        this.name = name;
    }

    /**
     * Do the actual work of the Action. Subclasses have to implement this.
     *
     */
    public abstract void run(String path);

    /**
     * Returns the type of object the action works on
     */
    public abstract ActionTargetType getActionTarget();

    /**
     * Defines whether the action requires the config.
     * If set as true, a good portion of this class
     * deals with making sure the config exists and is
     * loaded properly for this action.
     */
    public abstract boolean requiresConfig();

    /**
     * Defines whether the target (if a file, directory or path)
     * must exist before the run() is called.
     */
    public boolean requiresTargetToExist() {
        return true;
    }

    /**
     * Runs in order: ask for the target, check that it exists, check the config if one is needed,
     * then call run(). Any step may stop early.
     */
    public void actionPerformed(ActionEvent evt) {
        ActionTargetType target = getActionTarget();
        // case 1: No path required
        if (target == null || target == ActionTargetType.NONE) {
            run(null);
            return;
        }

        // case 2: Get path from user
        String pathname;
        switch (target) {
        case FILE:
            pathname = gui.getFilename("");
            break;
        case DIRECTORY:
            pathname = gui.getDirname("");
            break;
        case PATH:
            pathname = gui.getPath("");
            break;
        case STORED_DIRECTORY:
            pathname = gui.getStoredDirname();
            break;
        default:
            pathname = null;
            break;
        }

        // A null or empty path means the user cancelled the dialog, so nothing runs.
        if (pathname == null || pathname.isEmpty()) {
            return;
        }

        // Both sides are always evaluated because this is the non-short-circuit &, so the file
        // check runs even when existence is not required.
        if (requiresTargetToExist() & !new File(pathname).exists()) {
            AbstractGUI.showMessage(Msg.get("GuiAction.notFound", pathname));
            return;
        }

        // case 3: Check that a config, if required, exists and ask for creation otherwise
        if (requiresConfig()) {
            Configuration config = Configuration.forPath(pathname);
            if (config.isEmpty()) {
                // Answering NO leaves the switch with no matching case and runs the action without
                // a config. YES and CANCEL both reach the return below.
                switch (AbstractGUI.showQuestion(Msg.get("GuiAction.createConfig"))) {
                case JOptionPane.YES_OPTION:
                    // having a config is requred for running,
                    // so the setup must be done and we have to
                    // wait for it to complete
                    SimpleSetupGUI ssg = new SimpleSetupGUI(gui);
                    ssg.run(pathname);
                    // With YES, run() is called from the close handler once the setup window is no
                    // longer displayable. If the setup has no frame, the action does not run.
                    if (ssg.getFrame() != null) {
                        ssg.getFrame().addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                if (!e.getWindow().isDisplayable()) {
                                    run(pathname);
                                }
                            }
                        });
                    }
                // YES falls through into this case on purpose, so the action is not also run right
                // away before setup has finished.
                case JOptionPane.CANCEL_OPTION:
                    // user does not want to continue
                    return;
                }
            }
        }

        // case 4: everything is fine -> run
        run(pathname);
    }

    /**
     * Overwritten method to add ellipsis for paths.
     *
     */
    public Object getValue(String key) {
        // Only FILE, DIRECTORY and PATH get the ellipsis, e.g. "Open" becomes "Open...".
        // STORED_DIRECTORY and NONE show the plain name.
        if (key.equals(AbstractAction.NAME)) {
            if (getActionTarget() == ActionTargetType.FILE
                || getActionTarget() == ActionTargetType.DIRECTORY
                || getActionTarget() == ActionTargetType.PATH) {
                return name + ELLIPSIS;
            } else {
                return name;
            }
        } else {
            return super.getValue(key);
        }
    }

    /**
     * Set a new action name (e.g. if the menu item / button
     * has to change its name to "stop" instead of "start").
     *
     */
    protected void setName(String name) {
        // The new name is picked up the next time NAME is read through getValue.
        this.name = name;
    }
}
