/*
 * Menu action that traces every input image in one directory. Roots go into SQLite queue storage,
 * a result image is written per input, and the GUI is refreshed at the end. run first asks before
 * overwriting a directory already in the database. It then runs doRun on a ProgressMonitorHelper
 * worker that starts at once, so progress, notes and cancel go through that helper.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.DirStats;
import de.qualenor.rd.ImageHelper;
import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageTracer;
import de.qualenor.rd.InfoHelper;
import de.qualenor.rd.InputImage;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.ResultImageOverlay;
import de.qualenor.rd.storage.SQLiteQueueStorage;
import de.qualenor.rd.storage.SQLiteStorage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

public class RootTracerBatch extends GuiAction {

  /**
   * Standalone entry point. An empty dirname means no directory was chosen, so nothing runs.
   */
  public static void main(String[] args) throws IOException {
    AbstractGUI gui = new AbstractGUI();
    String dirname = gui.getDirname("");
    if (!dirname.isEmpty()) {
      new RootTracerBatch(gui).run(dirname);
    }
  }

  public RootTracerBatch(AbstractGUI gui) {
    super(gui, Msg.get("RootTracerBatch.title"));
  }

  @Override
  public ActionTargetType getActionTarget() {
    return ActionTargetType.DIRECTORY;
  }

  @Override
  public boolean requiresConfig() {
    return true;
  }

  /**
   * Loads every stored directory and compares names by exact string match.
   */
  private boolean alreadyInDatabase(String dirname) {
    SQLiteStorage s = new SQLiteStorage();
    List<DirStats> dirs = s.loadDirStats();
    s.close();
    for (DirStats stat : dirs) {
      if (dirname.equals(stat.dirname)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void run(final String dirname) {
    if (alreadyInDatabase(dirname)) {
      // Only a NO answer stops the run. Any other answer goes on to overwrite.
      if (AbstractGUI.showQuestion(Msg.get("RootTracerBatch.overwriteDir", dirname),
          false) == JOptionPane.NO_OPTION) {
        return;
      }
    }

    // start is called directly, so the user need not press Start. An IOException is logged and
    // reported in a message.
    new ProgressMonitorHelper(Msg.get("RootTracerBatch.processingDir", dirname)) {
      @Override
      public void action(ProgressMonitorHelper pmh) {
        try {
          doRun(dirname, pmh);
        } catch (IOException e) {
          e.printStackTrace();
          AbstractGUI.showMessage(Msg.get("RootTracerBatch.errorOn", dirname));
        }
      }
    }.start();
  }

  public void doRun(String dirname, ProgressMonitorHelper pmh) throws IOException {

    SQLiteQueueStorage storage = new SQLiteQueueStorage();
    List<InputImage> inputList = InputImage.forDirectory(dirname);
    ImageTracer tr = new ImageTracer();
    int count = 0;
    for (InputImage input : inputList) {
      count++;
      String status = Msg.get("RootTracerBatch.currentImage", input.getShortFilename(), count,
          inputList.size());
      // Progress is set before each image is traced. For example, the 3rd of 10 images gives 2/10
      // = 0.2. The first image gives 0, which shows an indeterminate bar.
      pmh.setProgress(1.0 * (count - 1) / inputList.size());
      pmh.setNote(status);
      Logging.info(status);

      // Checked before each image, so a cancel takes effect only after the current image is done.
      if (pmh.isCanceled()) {
        break;
      }

      BufferedImage image = input.getImage();
      BufferedImage info = InfoHelper.createInfo(image);
      ImageResult result = tr.trace(input, info);
      storage.storeRoots(result);

      InfoHelper.exportInfo(input.getResultFilename(), info, new ResultImageOverlay(result));

      ImageHelper.reposit(image);
      ImageHelper.reposit(info);
    }
    // Reached after all images or after a cancel break, so a cancelled run still refreshes the
    // table with the images already stored.
    storage.close();
    gui.update();
    Logging.info(Msg.get("done"));
  }
}
