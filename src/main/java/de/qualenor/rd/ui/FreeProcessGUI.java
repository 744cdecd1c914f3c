/*
 * Post-processing view over a directory that lists every input image found there, not only those
 * in the database. createImageStats first gets the database stats from the parent. For each image
 * in the directory, it uses the database entry with the same filename, or otherwise a new entry
 * with scale 1, one group per region, zero roots and false.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.ImageStats;
import de.qualenor.rd.InputImage;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Variant of PostProcess that also reads in files which are NOT in the database.
 * Expects that the given directory contains all input files.
 */
public class FreeProcessGUI extends PostProcessGUI {
    public FreeProcessGUI(AbstractGUI gui) {
        super(gui, false);
        setName(Msg.get("FreeProcessGUI.title"));
    }

    @Override
    public GuiAction.ActionTargetType getActionTarget() {
        return GuiAction.ActionTargetType.DIRECTORY;
    }

    @Override
    protected List<ImageStats> createImageStats(String dirname) {
        List<ImageStats> dbStats = super.createImageStats(dirname);
        List<ImageStats> stats = new ArrayList<>();

        try {
            for (InputImage img : InputImage.forDirectory(dirname)) {
                int scale = 1;
                int groupNum = img.getRegions().size();
                int rootNum = 0;
                ImageStats s = new ImageStats(img.getFilename(), scale, groupNum, rootNum, false);
                // This is a linear search in which the first filename match wins. Database entries
                // without an image in the directory are left out.
                for (ImageStats dbs : dbStats) {
                    if (dbs.filename.equals(s.filename)) {
                        s = dbs;
                        break;
                    }
                }
                stats.add(s);
            }
        } catch (IOException e) {
            Logging.error(Msg.get("PostProcessGUI.errorOnLoad", dirname), e);
        }
        return stats;
    }
}
