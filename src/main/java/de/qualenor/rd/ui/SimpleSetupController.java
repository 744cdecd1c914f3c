/*
 * Lets the user set up the analysis of one image by drawing region rectangles, optional label
 * areas and a scale line on an InfoPanel. The user can also run a test trace and save the
 * resulting Configuration. Toggle-button actions share one currentAction slot, so starting one
 * finishes the previous one. Editing actions attach DrawRectangle mouse listeners to the panel,
 * and these write rectangles in image pixel coordinates into regions, labelAreas or scaleArea.
 * When an action finishes, the rectangles become size-relative configuration keys, and the two
 * overlay callbacks paint the current shapes and any pending test result.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.Configuration;
import de.qualenor.rd.ImageHelper;
import de.qualenor.rd.ImageOverlay;
import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageTracer;
import de.qualenor.rd.InfoHelper;
import de.qualenor.rd.InputImage;
import de.qualenor.rd.InputRegion;
import de.qualenor.rd.Logging;
import de.qualenor.rd.MeasureLineLocator;
import de.qualenor.rd.Msg;
import de.qualenor.rd.ResultImageOverlay;
import de.qualenor.rd.RootModel;
import de.qualenor.rd.ScreenOverlay;
import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.TextHelper;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class SimpleSetupController implements ImageOverlay, ScreenOverlay  {

	/**
	 * Height of the background sampling strip, as a fraction of the whole image height, used by
	 * getBackgroundMeasureArea.
	 */
	private static double BACKGROUND_AREA_HEIGHT  = 0.02;
	/**
	 * Fraction of a region's height that getMeasurelineMeasureArea takes as its top strip.
	 */
	private static double MEASURELINE_AREA_HEIGHT = 0.3;

	private InputImage input;
	private String filename;
	private Configuration config;
	private final BufferedImage image;

	private ContainerPanel container;
	private ButtonPanel buttons;
	private InfoPanel ip;
	private ImageStatusPanel status;

	/**
	 * Region rectangles in image pixels; index i matches labelAreas entry i and the i-th region
	 * namespace in the configuration.
	 */
	private List<Rectangle> regions;

	private List<Rectangle> labelAreas;
	/**
	 * Scale line in image pixels; non-null only from ScaleAction until evaluateScale ends, and the
	 * screen overlay draws it only then.
	 */
	private Rectangle scaleArea;

	/**
	 * Pending test-trace image, drawn once by renderImageOverlay and then released.
	 */
	private BufferedImage testInfo;



	private abstract class Action extends AbstractAction {

		private JToggleButton button;

		public Action(String label, Icon icon) {
			super(label, icon);
		}


		/**
		 * A selected button means this action was switched on, so any running action is finished
		 * first, keeping at most one active; deselecting finishes this one.
		 */
		public void actionPerformed(ActionEvent e) {
			AbstractButton b = (AbstractButton)e.getSource();
			if (b.isSelected()) {
				if (currentAction != null) {
					currentAction.finish();
				}
				start();
			} else {
				finish();
			}

		}

		public void start() {
			currentAction = this;
			// Setting the toggle here keeps the button in step when start or finish is called from
			// code, as LabelAreaAssistent does.
			button.setSelected(true);
		}

		public void finish() {
			currentAction = null;
			button.setSelected(false);
		}

		/**
		 * Must be called before start or finish, which use the button stored here; the constructor
		 * calls it for every action.
		 */
		public AbstractButton getButton() {
			button = new JToggleButton(this);
			button.setFocusable(false);
			return button;
		}

	}



	private abstract class SingleStepAction extends Action {

		public SingleStepAction(String label, Icon icon) {
			super(label, icon);
		}

		/**
		 * Finishing right after starting makes the toggle spring back, so these actions run once
		 * per click.
		 */
		public void start() {
			super.start();
			finish();
		}

	}

	private class RegionAssistantAction extends Action {

		private RegionAssistent assistant;

		public RegionAssistantAction() {
			super(Msg.get("SimpleSetupController.regionMode"), Style.AUTO_MODE_ICON);
		}

		public void start() {
			super.start();
			isChanged = true;

			// Replaces any earlier test result with a blank image so it is not painted under the
			// new shapes.
			getClearedTestInfo();
			// A new region pass discards all existing regions and label areas; the lists are
			// replaced before RegionAssistent is built because it captures the list reference.
			regions = new ArrayList<Rectangle>();
			labelAreas = new ArrayList<Rectangle>();
			assistant = new RegionAssistent();
			ip.refresh();
		}

		public void finish() {
			super.finish();
			// The assistant's finish drops the trailing placeholder, so the logged count and the
			// saved regionNum cover only drawn rectangles.
			if (assistant != null) {
				assistant.finish();
				assistant = null;
			}
			Logging.info(Msg.get("SimpleSetupController.regionModeStatus", regions.size()));
			// Label areas are rewritten too, since the reset list makes every region fall back to
			// its default label area.
			evaluateRegions();
			evaluateLabelAreas();
		}

	}



	private class LabelAreaAction extends Action {

		private LabelAreaAssistent assistant;

		public LabelAreaAction() {
			super(Msg.get("SimpleSetupController.labelRegion"), Style.LABELS_MODE_ICON);
		}

		public void start() {
			super.start();
			isChanged = true;

			getClearedTestInfo();
			// Only label areas are reset; regions stay, and LabelAreaAssistent ends the action
			// itself once each region has one.
			labelAreas = new ArrayList<Rectangle>();
			assistant = new LabelAreaAssistent();
			ip.refresh();
		}

		public void finish() {
			super.finish();
			if (assistant != null) {
				assistant.finish();
				assistant = null;
			}
			Logging.info(Msg.get("SimpleSetupController.labelModeStatus", labelAreas.size()));
			evaluateLabelAreas();
		}

	}


	private class ScaleAction extends SingleStepAction {

		public ScaleAction() {
			super(Msg.get("SimpleSetupController.scaleMode"), Style.MEASURELINE_MODE_ICON);
		}

		public void start() {
			// super.start has already finished the action and released the toggle, so drawing
			// continues only through the ScaleAssistent listener.
			super.start();

			isChanged = true;

			// A fresh rectangle must exist before ScaleAssistent is built, because it draws
			// straight into this object.
			scaleArea = new Rectangle();
			new ScaleAssistent();
			ip.repaint();
		}

	}

	private class TestAction extends SingleStepAction {

		public TestAction() {
			super(Msg.get("SimpleSetupController.testMode"), Style.TRACE_MODE_ICON);
		}

		public void start() {
			super.start();
			// Testing leaves isChanged alone because testSetup writes no configuration.
			testSetup();
		}

	}

	private class SaveAction extends SingleStepAction {

		public SaveAction() {
			super(Msg.get("SimpleSetupController.save"), Style.MANUAL_MODE_ICON);
		}

		public void start() {
			super.start();

			// Writes the configuration for the current file and clears the flag the close handler
			// checks.
			config.saveForFilename(filename);
			isChanged = false;
		}

	}

	private class CloseAction extends SingleStepAction {

		public CloseAction() {
			super(Msg.get("SimpleSetupController.close"), Style.CLOSE_MODE_ICON);
		}

		public void start() {
			// A closing event is sent instead of disposing directly, so the window listener can
			// ask about unsaved settings.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			finish();
		}
	}


	/**
	 * Stretches target from the press point to the current drag point, converting screen points to
	 * image pixels.
	 */
	private class DrawRectangle extends MouseAdapter {

		public Point start;
		public Rectangle target;

		protected void attach(Component c) {
			c.addMouseListener(this);
			c.addMouseMotionListener(this);
		}

		protected void detach(Component c) {
			c.removeMouseListener(this);
			c.removeMouseMotionListener(this);
		}

		public void mousePressed(MouseEvent e) {
			container.setMessage(null);
			start = e.getPoint();
			Point unScaled = ip.getUnScaled(start);
			target.setBounds(unScaled.x, unScaled.y, 0, 0);
			ip.repaint();
		}

		public void mouseDragged(MouseEvent e) {
			Point unScaledStart = ip.getUnScaled(start);
			Point unScaled = ip.getUnScaled(e.getPoint());
			// The saved screen start is unscaled again on each drag, and the size is current minus
			// start: start (100,50) dragged to (40,80) gives width -60, height 30.
			target.setBounds(unScaledStart.x, unScaledStart.y, unScaled.x - unScaledStart.x, unScaled.y - unScaledStart.y);
			ip.repaint();
		}


	}

	/**
	 * Keeps an empty placeholder rectangle at the end of regionList as the drawing target; each
	 * mouse release commits it and appends a new one.
	 */
	private class AreaAssistent extends DrawRectangle {

		protected List<Rectangle> regionList;

		public AreaAssistent(List<Rectangle> regionList) {
			this.regionList = regionList;
			next();
			attach(ip);
		}

		public void finish() {
			// Removes the uncommitted placeholder, leaving only finished rectangles.
			if (regionList.size() > 0) {
				regionList.remove(regionList.size()-1);
			}
			detach(ip);
			container.setMessage(null);
		}

		protected void next() {
			// The status is updated before the placeholder is appended, so the shown region count
			// excludes it.
			updateStatus();
			target = new Rectangle();
			regionList.add(target);
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			next();
		}


	}



	private class RegionAssistent extends AreaAssistent {

		public RegionAssistent() {
			super(regions);
		}

		protected void next() {
			super.next();
			// The help text gets the size including the new placeholder, which is the 1-based
			// number of the rectangle about to be drawn.
			container.setMessage(Msg.get("SimpleSetupController.regionModeHelp", regionList.size()));
		}

	}



	private class LabelAreaAssistent extends AreaAssistent {

		public LabelAreaAssistent() {
			super(labelAreas);
		}

		protected void next() {
			super.next();
			container.setMessage(Msg.get("SimpleSetupController.labelModeHelp", regionList.size()));
			// Once labelAreas exceeds regions by the placeholder, every region has a label area;
			// with three regions the fourth next() call ends the action, and finish removes the
			// placeholder, leaving three.
			if (labelAreas.size() > regions.size()) {
				assert(currentAction instanceof LabelAreaAction);
				currentAction.finish();
			}
		}

	}

	private class ScaleAssistent extends DrawRectangle {

		public ScaleAssistent() {
			super();
			attach(ip);
			container.setMessage(Msg.get("SimpleSetupController.scaleModeHelp"));
			// target is the shared scaleArea object, so the drag edits the field that the overlay
			// and evaluateScale read.
			target = scaleArea;
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			// A scale needs only one drag, so the listener detaches on the first release.
			detach(ip);
			evaluateScale();
			container.setMessage(null);
			target = null;
		}

	}



	private boolean isChanged = false;
	private Action currentAction;
	private JFrame frame;

	public SimpleSetupController(AbstractGUI gui, InputImage input, ContainerPanel container, JFrame frame) {
		this.input = input;
		this.filename = input.getFilename();
		this.config = input.getConfig();
		this.image = input.getImage();

		this.container = container;
		this.frame = frame;
		// Closing is left to the listener below, which can veto it.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// With unsaved changes the user may save, discard or cancel; cancel returns before
				// dispose, so the window stays open.
				if (isChanged == true) {
					switch (AbstractGUI.showQuestion(Msg.get("SimpleSetupController.saveSettings"))) {
					case JOptionPane.YES_OPTION:
						config.saveForFilename(filename);
						break;
					case JOptionPane.CANCEL_OPTION:
						return;
					}
				}
				ip.flush();
				frame.dispose();
			}
		});


		ip = new InfoPanel(image);
		ip.addImageOverlay(this);
		ip.addScreenOverlay(this);

		status = new ImageStatusPanel(ip);
		buttons = new ButtonPanel();
		buttons.addButton(new RegionAssistantAction().getButton());
		buttons.addButton(new LabelAreaAction().getButton());
		buttons.addButton(new ScaleAction().getButton());
		buttons.addButton(new TestAction().getButton());
		buttons.addButton(new SaveAction().getButton());
		buttons.addButton(new CloseAction().getButton());

		// init runs last because updateStatus needs the status panel built above.
		init();
	}


	private void init() {
		regions = new ArrayList<Rectangle>();
		labelAreas = new ArrayList<Rectangle>();
		// Editing starts from the regions already configured for the input, with label areas
		// aligned by index.
		for (InputRegion r : input.getRegions()) {
			regions.add(r.getArea());
			labelAreas.add(r.getLabelArea());
		}
		status.setNumberFormat(new DecimalFormat("#.####"));
		updateStatus();
	}

	private void updateStatus() {
		status.setStatus(Msg.get("SimpleSetupController.statusRegions"), regions.size());
		// The scale is read back from the configuration on each call, so the status shows the
		// stored value converted to dpi.
		double scale = config.getDouble(InputImage.class.getSimpleName() + ".scale");
		String dpi = new DecimalFormat("#.##").format(MathUtil.scaleToDpi(scale)) + " dpi";
		status.setStatus(Msg.get("SimpleSetupController.statusScale"), dpi);
	}


	private void evaluateRegions() {
		// Coordinates are stored as fractions of image size: x 200 and width 300 in a
		// 1000-pixel-wide image give startX 0.2 and endX 0.5. The same bounds go to both the
		// region and its MeasureLineLocator namespace.
		config.setInt(InputImage.class.getSimpleName() + ".regionNum", regions.size());
		int i = 0;
		for (Rectangle r : regions) {
			String namespace = InputImage.REGION_NAMESPACE + i++;
			String regionPrefix =  namespace + Configuration.NAMESPACE_SEPARATOR + InputRegion.class.getSimpleName();
			String mlPrefix = namespace + Configuration.NAMESPACE_SEPARATOR + MeasureLineLocator.class.getSimpleName();
			String bgPrefix = namespace + Configuration.NAMESPACE_SEPARATOR + RootModel.class.getSimpleName();

			config.setDouble(regionPrefix + ".startX", 1.0 * r.x / image.getWidth());
			config.setDouble(regionPrefix + ".endX", 1.0 * (r.x + r.width) / image.getWidth());
			config.setDouble(regionPrefix + ".startY",1.0 * r.y / image.getHeight());
			config.setDouble(regionPrefix + ".endY", 1.0 * (r.y + r.height) / image.getHeight());

			config.setDouble(mlPrefix + ".startX", 1.0 * r.x / image.getWidth());
			config.setDouble(mlPrefix + ".endX", 1.0 * (r.x + r.width) / image.getWidth());
			config.setDouble(mlPrefix + ".startY",1.0 * r.y / image.getHeight());
			config.setDouble(mlPrefix + ".endY", 1.0 * (r.y + r.height) / image.getHeight());

			// Entries 0 and 1 of the stats for the strip below the region are stored as background
			// mean and standard deviation.
			double[] stats = getBackgroundStats(r);
			config.setDouble(bgPrefix + ".bgMean", stats[0]);
			config.setDouble(bgPrefix + ".bgSd", stats[1]);
		}
		ip.repaint();
	}


	private void evaluateLabelAreas() {
		for (int i=0;i<regions.size();i++) {
			String namespace = InputImage.REGION_NAMESPACE + i;
			String regionPrefix =  namespace + Configuration.NAMESPACE_SEPARATOR + InputRegion.class.getSimpleName();

			// Falls back to the default label area when none was drawn, so every region gets label
			// keys.
			Rectangle r = getLabelArea(regions.get(i));

			config.setDouble(regionPrefix + ".labelStartX", 1.0 * r.x / image.getWidth());
			config.setDouble(regionPrefix + ".labelEndX", 1.0 * (r.x + r.width) / image.getWidth());
			config.setDouble(regionPrefix + ".labelStartY",1.0 * r.y / image.getHeight());
			config.setDouble(regionPrefix + ".labelEndY", 1.0 * (r.y + r.height) / image.getHeight());
		}
		ip.repaint();
	}

	private void evaluateScale() {
		// A cancelled or blank answer leaves the scale unchanged.
		String result = JOptionPane.showInputDialog(Msg.get("SimpleSetupController.scaleModeAskLength"));
		if (result != null && result.trim().isEmpty() == false) {
			try {
				double mm = Math.abs(Double.parseDouble(result));
				// The longer side counts as the line length, matching the overlay: 50 mm over a
				// 400 by 12 pixel drag gives 50 / 400 = 0.125 mm per pixel.
				int px = Math.max(Math.abs(scaleArea.width), Math.abs(scaleArea.height));
				// A zero length is turned into an exception so it takes the same logging path as
				// unparsable input.
				if (px == 0) throw new ArithmeticException("/ by zero");
				double scale = mm / px;
				config.setDouble(InputImage.class.getSimpleName() + ".scale", scale);
				Logging.info(Msg.get("SimpleSetupController.scaleModeStatus", scale));
				updateStatus();
			} catch (Exception e) {
				Logging.info(Msg.get("SimpleSetupController.scaleModeError"), e);
			}
		}
		// Clearing scaleArea removes the indicator line from the overlay.
		scaleArea = null;
		ip.repaint();
	}


	/**
	 * Draws in screen coordinates, so every image-pixel shape goes through ip.getScaled.
	 */
	public void renderScreenOverlay(Graphics2D g) {

		if (scaleArea != null) {
			Point a = ip.getScaled(new Point(scaleArea.x, scaleArea.y));
			int w = Math.abs(scaleArea.width);
			int h = Math.abs(scaleArea.height);
			Point b;
			// The line follows the dominant drag axis from the start point; a 100 by 20 pixel drag
			// draws a horizontal line labelled 100.
			if (w > h) {
				b = ip.getScaled(new Point(scaleArea.x + scaleArea.width, scaleArea.y));
			} else {
				b = ip.getScaled(new Point(scaleArea.x, scaleArea.y + scaleArea.height));
			}

			TextHelper th = new CustomTextHelper(g);
			th.add(Msg.get("SimpleSetupController.length", Math.max(w, h)));
			th.render(g, a.x, a.y - 10 - th.getBounds().height);

			g.setColor(Style.SCALE_INDICATOR_COLOR);
			g.setStroke(new BasicStroke(6, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			g.drawLine(a.x, a.y, b.x, b.y);


		}

		if (regions != null) {
			int count = 0;
			for (Rectangle r : regions) {
				// Empty rectangles, such as a placeholder not yet dragged, are skipped and get no
				// number.
				if (r.isEmpty()) continue;
				g.setColor(Style.SETUP_REGION_COLOR);
				g.setStroke(new BasicStroke(3));
				drawScaledRect(g, r);
				Rectangle l = getLabelArea(r);
				if (l.isEmpty() == false) {
					g.setStroke(new BasicStroke(1));
					g.setColor(Style.SETUP_LABELREGION_COLOR);
					fillScaledRect(g, l);
				}

				// Numbers count only drawn regions, starting at 1.
				count++;

				TextHelper t = new CustomTextHelper(g);
				t.setColor(Style.SETUP_LEGEND_COLOR);
				t.setBorderColor(null);
				t.setBorderRadius(0);
				t.setFont(Style.SETUP_LEGEND_FONT.getSize2D());
				t.add(""+count);

				// The number is placed 2 pixels inside the top-left corner of both the region and
				// its label area.
				for (Rectangle x : new Rectangle[] {r, l}) {
					if (x.isEmpty() == false) {
						Point a = ip.getScaled(new Point(x.x, x.y));
						t.render(g, a.x + 2, a.y + 2);
					}
				}

			}
		}

	}

	/**
	 * Allocates the image on first use and clears it later; either way testInfo becomes non-null,
	 * so the next image-overlay render draws it.
	 */
	private BufferedImage getClearedTestInfo() {
		if (testInfo == null) {
			testInfo = ImageHelper.getImage(image.getWidth(), image.getHeight());
			return testInfo;
		}
		return ImageHelper.clear(testInfo);
	}

	private void testSetup() {
		new ProgressMonitorHelper(Msg.get("SimpleSetupController.testModeStatus"), true) {
			public void action(ProgressMonitorHelper pmh) {
				try {
					ImageTracer tr = new ImageTracer();
					// Traces a new InputImage built from the same file with the in-memory
					// configuration, so unsaved edits are tested.
					ImageResult result = tr.trace(new InputImage(input.getFile(), config), null, pmh);
					InfoHelper.renderImageOverlays(getClearedTestInfo(), new ResultImageOverlay(result));
				} catch (IOException e) {
					Logging.error("", e);
				}
				// The panel is refreshed even after a failed trace.
				ip.refresh();
			}
		}.start();
	}


	public void renderImageOverlay(Graphics2D g) {
		// The image is drawn once, passed to ImageHelper.reposit and dropped, so the next
		// getClearedTestInfo call allocates a new one.
		if (testInfo != null) {
			g.drawImage(testInfo, 0, 0, ip);
			ImageHelper.reposit(testInfo);
			testInfo = null;
		}
	}


	/**
	 * Finds the label area by the region's index via Rectangle.equals, which compares bounds;
	 * without a non-empty entry at that index the InputRegion default is used.
	 */
	protected Rectangle getLabelArea(Rectangle r) {
		int index = regions.indexOf(r);
		if (labelAreas != null
				&& labelAreas.size() > index
				&& labelAreas.get(index).isEmpty() == false) {
			return labelAreas.get(index);
		}
		return InputRegion.getDefaultLabelArea(r);
	}


	protected Rectangle getMeasurelineMeasureArea(Rectangle r) {
		// Top strip of the region, truncated to whole pixels: a 200-pixel-high region gives 60.
		int height = (int) (r.height * MEASURELINE_AREA_HEIGHT);
		return new Rectangle(r.x, r.y, r.width, height);
	}

	protected Rectangle getBackgroundMeasureArea(Rectangle r) {
		// Strip of 2% of the image height just below the region, moved up to end at the image
		// bottom: height 1000 gives 20 pixels, and a region ending at 990 gets y = min(990, 980) =
		// 980.
		int height = (int)(image.getHeight() * BACKGROUND_AREA_HEIGHT);
		return new Rectangle(r.x, Math.min(r.y + r.height, image.getHeight() - height), r.width, height);
	}

	protected double[] getBackgroundStats(Rectangle r) {
		Rectangle bg = getBackgroundMeasureArea(r);
		return new ImageHelper(image).getRegion(bg.x, bg.y, bg.width, bg.height).getValueStats();
	}


	protected void drawScaledRect(Graphics2D g, Rectangle rect) {
		Point a = ip.getScaled(new Point(rect.x, rect.y));
		// Both corners are scaled separately so the outline follows the panel zoom.
		Point b = ip.getScaled(new Point(rect.x +  rect.width, rect.y + rect.height));
		g.drawRect(a.x, a.y, b.x - a.x, b.y - a.y);
	}

	protected void fillScaledRect(Graphics2D g, Rectangle rect) {
		Point a = ip.getScaled(new Point(rect.x, rect.y));
		Point b = ip.getScaled(new Point(rect.x +  rect.width, rect.y + rect.height));
		g.fillRect(a.x, a.y, b.x - a.x, b.y - a.y);
	}


	public JPanel getButtons() {
		return buttons;
	}

	public InfoPanel getImagePanel() {
		return ip;
	}

	public ImageStatusPanel getStatusPanel() {
		return status;
	}

}
