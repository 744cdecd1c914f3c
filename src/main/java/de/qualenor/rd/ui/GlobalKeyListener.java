package de.qualenor.rd.ui;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * This class listens to events anywere in the application,
 * for components derived from the defined origin component parent.
 */
public class GlobalKeyListener implements KeyEventDispatcher {
    /**
     * Component that serves as container origin for the key listener
     */
    private Component parent;

    /**
     * Creates a global keylistener that listens to
     * all key events in the hierarchical tree of
     * the parent component.
     * @param parent Parent component
     */
    public GlobalKeyListener(Component parent) {
        this.parent = parent;
        // Registering here means constructing an instance is enough to start receiving events;
        // this class never unregisters itself.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    /**
     * Called for every (global) key event within the program.
     *
     */
    public final boolean dispatchKeyEvent(KeyEvent e) {
        // Text components are left out so that typing into a field is never taken as a shortcut.
        if (!(e.getComponent() instanceof JTextComponent) && SwingUtilities.isDescendingFrom(e.getComponent(), parent)) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                // Returning true tells the focus manager the event is handled, so no other
                // component receives it.
                return handleKeyPressed(e);
            } else if (e.getID() == KeyEvent.KEY_RELEASED) {
                return handleKeyReleased(e);
            } else if (e.getID() == KeyEvent.KEY_TYPED) {
                return handleKeyTyped(e);
            }
        }
        return false;
    }

    /**
     * Subclasses override these; the default false lets the event pass on untouched.
     */
    protected boolean handleKeyPressed(KeyEvent e) {
        return false;
    }

    protected boolean handleKeyReleased(KeyEvent e) {
        return false;
    }

    protected boolean handleKeyTyped(KeyEvent e) {
        return false;
    }
}
