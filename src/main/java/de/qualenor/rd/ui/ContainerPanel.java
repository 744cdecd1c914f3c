/*
 * Arranges a window's main area as a layered pane: a horizontal split with a side bar on the left
 * and, on the right, a three-row form holding a button panel, a scrollable info panel and a status
 * bar. A message panel sits on a higher layer. Each setter removes the component it placed earlier
 * in its cell before adding the new one, so calling it again replaces rather than stacks. The main
 * method builds a sample layout for visual testing.
 */
package de.qualenor.rd.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.qualenor.rd.ImageHelper;
import de.qualenor.rd.utils.DragListener;
import de.qualenor.rd.utils.LayeredPane;
import de.qualenor.rd.utils.StatusPanel;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class ContainerPanel extends LayeredPane {

	protected JSplitPane splitPanel;

	protected MessagePanel messagePanel;

	protected InfoPanel infoPanel;

	protected Component sidePanel;

	protected Component buttonPanel;

	protected Component statusBar;

	private PanelBuilder infoBuilder;

	/**
	 * Test class for class visualization
	 */
	public static void main(String[] args) throws IOException {

		// Builds a demo window from an example image and a two-entry status side bar.
		ContainerPanel cp = new ContainerPanel();
		cp.setInfoPanel(new InfoPanel(ImageHelper.loadImage("examples/demo_red_small.jpg")));
		cp.setSideBar(new StatusPanel() {{
			addStatus("Test", "Test-Wert");
			addStatus("Beispiel", 17.80);
		}});

		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.add(cp);
		cp.setMessage("Konfigurations-Assistent\n\n" +
				"Bitte markieren Sie die n\u00e4chste Region.\n\n" +
				"Bei Fragen wenden Sie sich bitte an Ihren System-Administrator oder die Programmautoren.");
		f.setSize(800, 600);
		f.validate();
		f.setVisible(true);
	}

	public ContainerPanel() {

		// One stretching column; rows 1 and 3 take their preferred height and row 2 grows with the
		// window, which is where the info panel goes.
		FormLayout l = new FormLayout("fill:default:grow", "pref, fill:default:grow, pref");
		infoBuilder = new PanelBuilder(l);

		this.splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// The side bar starts 200 pixels wide.
		splitPanel.setDividerLocation(200);

		splitPanel.setRightComponent(infoBuilder.getPanel());

		add(splitPanel, DEFAULT_LAYER);

		this.messagePanel = new MessagePanel();
		// The palette layer lies above the default layer, so the message panel is drawn over the
		// split pane.
		add(messagePanel, PALETTE_LAYER);
	}

	private void addInfoComponent(Component c, int x, int y) {
		CellConstraints cc = new CellConstraints();
		infoBuilder.add(c, cc.xy(x, y));
	}

	private void removeInfoComponent(Component c) {
		if (c != null) {
			infoBuilder.getPanel().remove(c);
		}
	}

	public void setInfoPanel(InfoPanel infoPanel) {
		// The info panel sits inside a scroll pane, so the scroll pane found as its ancestor is
		// what gets removed; on the first call there is no earlier panel, the lookup gives null
		// and nothing is removed.
		removeInfoComponent(SwingUtilities.getAncestorOfClass(CustomScrollPane.class, this.infoPanel));
		CustomScrollPane scroll = new CustomScrollPane(infoPanel);
		addInfoComponent(scroll, 1, 2);
		DragListener.applyTo(scroll);
		this.infoPanel = infoPanel;
	}

	public void setButtonPanel(Component buttonPanel) {
		removeInfoComponent(this.buttonPanel);
		addInfoComponent(buttonPanel, 1, 1);
		this.buttonPanel = buttonPanel;
	}

	public void setStatusBar(Component statusBar) {
		removeInfoComponent(this.statusBar);
		addInfoComponent(statusBar, 1, 3);
		this.statusBar = statusBar;
	}

	public void setSideBar(Component sidePanel) {
		this.sidePanel = sidePanel;
		// The split pane swaps its left component itself, so no removal step is needed here.
		splitPanel.setLeftComponent(sidePanel);
	}

	public void setMessage(String message) {
		messagePanel.setMessage(message);
	}

}
