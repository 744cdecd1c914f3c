/*
 * Opens the setup window for one image. run turns a path into an image file and loads it with its
 * configuration. SimpleSetupController then builds the image, button and status panels, which are
 * placed into a ContainerPanel inside a new frame.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.InputImage;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;

/**
 * Simple GUI for setting up an image.
 */
public class SimpleSetupGUI extends GuiAction {

	private JFrame frame;

	/**
	 * Standalone entry point: asks the AbstractGUI for a filename, passing the example image path,
	 * and opens the setup window for it.
	 */
	public static void main(String[] args) throws IOException {
		AbstractGUI gui = new AbstractGUI();
		String filename = gui.getFilename("examples/demo_red_small.jpg");
		new SimpleSetupGUI(gui).run(filename);
	}



	public SimpleSetupGUI(AbstractGUI gui) {
		super(gui, Msg.get("SimpleSetupGUI.title"));
	}

	public JFrame getFrame() {
		return frame;
	}

	// *** Overwrite GuiAction's methods

	public ActionTargetType getActionTarget() {
		return ActionTargetType.PATH;
	}

	public boolean requiresConfig() {
		return false;
	}

	public void run(String pathname) {

		String filename = pathname;

		// A directory is replaced by its first image; a load error is logged and an empty
		// directory is reported, and both cases return without opening a window.
		if (new File(pathname).isDirectory()) {
			List<InputImage> files = null;
			try { files = InputImage.forDirectory(pathname); } catch (IOException e) {
				Logging.error(Msg.get("PostProcessGUI.errorOnLoad", pathname), e);
				return;
			}
			if (files == null || files.size() == 0) {
				AbstractGUI.showMessage(Msg.get("emptyDirectory", pathname));
				return;
			}
			filename = files.get(0).getFilename();
		}
		InputImage input = null;
		try {
			input = InputImage.forFilename(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}

		frame = gui.createFrame(name);
		ContainerPanel container = new ContainerPanel();
		SimpleSetupController controller = new SimpleSetupController(gui, input, container, frame);
		container.setInfoPanel(controller.getImagePanel());
		container.setButtonPanel(controller.getButtons());
		container.setSideBar(controller.getStatusPanel());
		frame.add(container, BorderLayout.CENTER);
		frame.setSize(Style.DEFAULT_FRAME_SIZE);
		frame.setVisible(true);
		// Centering and focus are applied only after the frame is sized and shown.
		controller.getImagePanel().center();
		controller.getImagePanel().requestFocus();
	}

}
