/*
 * A Swing controller for correcting traced roots on an image panel. Four mode buttons (auto,
 * semi-manual, manual, measure line) each install a mouse mode that edits the groups and roots of
 * the shared ImageResult. Three action buttons retrace the image, edit the group labels, or close
 * the frame. All modes share the result, the RootTracer, the InputImage and the hasChanges flag,
 * which edits raise through setChanged. Editing relies on setResult having supplied the result and
 * on setInput having created the tracer and stored the input image. Tab cycles the mode buttons, C
 * copies overrides to the clipboard, and closing the frame flushes resources.
 */
package de.qualenor.rd.ui;

import com.google.common.io.CharStreams;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.qualenor.rd.Configuration;
import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageTracer;
import de.qualenor.rd.InputImage;
import de.qualenor.rd.InputRegion;
import de.qualenor.rd.Line;
import de.qualenor.rd.Logging;
import de.qualenor.rd.MeasureLineLocator;
import de.qualenor.rd.Msg;
import de.qualenor.rd.Root;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.RootTracer;
import de.qualenor.rd.SimpleRootPathHelper;
import de.qualenor.rd.StartLocator;
import de.qualenor.rd.WeightMapWeightModel;
import de.qualenor.rd.utils.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

class PostProcessController {
	/**
	 * Draws the image and converts between screen positions (getScaled) and image positions
	 * (getUnScaled).
	 */
	private InfoPanel imagePanel;

	/**
	 * Groups of roots that every mode reads and edits; supplied through setResult.
	 */
	private ImageResult result;

	private StatusBar status;

	/**
	 * Mode buttons; selectDefault is called after each finished edit to return to the default
	 * mode.
	 */
	private RotatingButtonGroup buttonGroup;

	private ModeHelper modeHelper;

	/**
	 * Raised by setChanged on every edit and cleared only by reset.
	 */
	private boolean hasChanges;

	/**
	 * Created in setInput from the input's config and image; resetInfo is called whenever the root
	 * set or a trace changes.
	 */
	private RootTracer tracer;

	private InputImage inputImage;
	private JFrame frame;

	/**
	 * Base mode whose init blanks the status bar with a single space.
	 */
	private class PostProcessMode extends AbstractMode {
		/**
		 * Screen-pixel radius of the endpoint markers; MeasureLineMode also uses it as the hit
		 * radius for grabbing an endpoint.
		 */
		public int MARKER_RADIUS = 8;
		protected Point dragBase;

		@Override
		public void init() {
			super.init();
			setStatus(" ");
		}

		/**
		 * Draws a circle of MARKER_RADIUS around l plus a filled 4-pixel dot, both in screen
		 * coordinates; e.g. l=(100,50) gives an oval box from (92,42) of size 16.
		 */
		protected void drawMarker(Graphics2D g, final Point l) {
			g.drawOval(l.x - MARKER_RADIUS, l.y - MARKER_RADIUS, 2 * MARKER_RADIUS, 2 * MARKER_RADIUS);
			int d = 4;
			g.fillOval(l.x - d / 2, l.y - d / 2, d, d);
		}
	}

	/**
	 * Mode in which hovering focuses the root whose start is near the mouse, drawing that root's
	 * ring and path.
	 */
	private class RootMode extends PostProcessMode {
		/**
		 * Used as an image-space distance in findClosestRoot and as a screen-pixel distance in
		 * addRoot.
		 */
		public int CLICK_DISTANCE = 12;
		public int FOCUS_RADIUS = 12;

		protected Root focusedRoot;

		/**
		 * Returns the first root, in getAllRoots order, whose start lies within CLICK_DISTANCE of
		 * the image-coordinate point, so not necessarily the nearest one; returns null when none
		 * is close enough.
		 */
		protected Root findClosestRoot(Point scaledClickPos) {
			for (Root r : result.getAllRoots()) {
				Point start = r.start();
				if (scaledClickPos.distance(start) < CLICK_DISTANCE) {
					return r;
				}
			}
			return null;
		}

		protected void setFocusedRoot(final Root closest) {
			focusedRoot = closest;
			imagePanel.repaint();
		}

		/**
		 * Cuts the root's path back to its start point while keeping the root in its group, and
		 * returns that start so callers can seed a new path from it.
		 */
		protected Point resetRoot(final Root root) {
			setChanged();
			Point start = root.start();
			root.points.clear();
			root.points.add(start);
			return start;
		}

		/**
		 * Creates a root at the click. It prefers the projection of the click onto a measure line
		 * within CLICK_DISTANCE screen pixels; failing that, it uses the click itself if it lies
		 * inside an input region. Returns null, with nothing changed, when neither applies.
		 */
		protected Root addRoot(MouseEvent e) {
			// add a root:
			Point clickPoint = imagePanel.getUnScaled(e.getPoint());
			RootGroup group = null;

			// check if tracing start (measureLine intersection)
			Point candidate = null;
			// Starting at CLICK_DISTANCE means only projections closer than that qualify, and the
			// loop keeps the nearest one across all groups.
			double distance = CLICK_DISTANCE;
			for (RootGroup g : result.groups) {
				Line line = g.measureLine;
				if (line == null) {
					continue;
				}
				// Only lines whose x range covers the click are tried; the test assumes start.x is
				// not greater than end.x.
				if (clickPoint.x >= line.start.x && clickPoint.x <= line.end.x) {
					Point p = line.project(clickPoint);
					// The projection is scaled back to the screen and compared with the raw event
					// point, so the threshold is in screen pixels; at scale 0.5 an image distance
					// of 20 becomes 10, which is below 12 and is accepted.
					double d = e.getPoint().distance(imagePanel.getScaled(p));
					if (d < distance) {
						distance = d;
						candidate = p;
						group = g;
					}
				}
			}

			List<InputRegion> regions = inputImage.getRegions();

			// if tracing start is not set, try growing with initial point
			if (candidate == null) {
				// Fallback: region i must correspond to group i, otherwise the exception fires
				// because the sizes differ or the group's regionId is not i.
				for (int i = 0; i < regions.size(); i++) {
					InputRegion region = regions.get(i);
					if (region.getArea().contains(clickPoint)) {
						candidate = clickPoint;
						group = result.groups.get(i);
						if (regions.size() != result.groups.size() || group.regionId != i) {
							throw new RuntimeException(Msg.get("PostProcessController.errorOnGroups"));
						}
						break;
					}
				}
			}

			if (candidate == null) {
				return null;
			}

			setChanged();
			Root r = new Root();
			r.points.add(candidate);
			group.roots.add(r);
			// Keeps each group's roots ordered by the x of their start points; Collections.sort is
			// stable, so roots with equal x keep their order.
			Collections.sort(group.roots, new Comparator<Root>() {
				@Override
				public int compare(Root a, Root b) {
					return Integer.valueOf(a.start().x).compareTo(Integer.valueOf(b.start().x));
				}
			});
			tracer.resetInfo();

			// set focus:
			focusedRoot = r;

			return r;
		}

		/**
		 * Marks a change, takes the focused root out of whichever group holds it, and clears the
		 * focus.
		 */
		protected void removeRoot(final Root root) {
			setChanged();
			for (RootGroup g : result.groups) {
				g.roots.remove(focusedRoot);
			}
			tracer.resetInfo();

			focusedRoot = null;
		}

		/**
		 * Clears the focus through setFocusedRoot, which repaints and lets subclasses set their
		 * status text; super.init is not called.
		 */
		@Override
		public void init() {
			setFocusedRoot(null);
		}

		@Override
		public void renderScreenOverlay(final Graphics2D g) {
			if (focusedRoot != null) {
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setStroke(new BasicStroke(5));
				g2d.setColor(ColorUtils.addAlpha(Color.RED, 0.4f));

				Point start = focusedRoot.start();
				Point scaled = imagePanel.getScaled(start);
				g2d.drawOval(scaled.x - FOCUS_RADIUS, scaled.y - FOCUS_RADIUS, FOCUS_RADIUS * 2, FOCUS_RADIUS * 2);
				g2d.fillOval(scaled.x - 1, scaled.y - 1, 3, 3);

				g2d.setStroke(new BasicStroke(2));
				g2d.setColor(Color.RED);
				Polygon poly = new Polygon();
				for (Point u : focusedRoot.points) {
					Point p = imagePanel.getScaled(u);
					poly.addPoint(p.x, p.y);
				}
				g2d.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);

				g2d.dispose();
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Hit-tests in image coordinates and refocuses only when the closest root changes,
			// which avoids a repaint on every move.
			Root closest = findClosestRoot(imagePanel.getUnScaled(e.getPoint()));
			if (closest != focusedRoot) {
				setFocusedRoot(closest);
			}
		}
	}

	/**
	 * Press on a root to restart it, or elsewhere to create one. Releasing without a drag traces a
	 * new root automatically or removes an existing one; a drag gives the end point for the trace.
	 */
	private class AutoMode extends RootMode {
		private Root epRoot;
		/**
		 * Drag end in screen coordinates, or null while no drag has happened since the press.
		 */
		private Point epEnd;
		/**
		 * True when the press created the root rather than finding an existing one.
		 */
		private boolean isNew;

		@Override
		public void renderScreenOverlay(final Graphics2D g) {
			super.renderScreenOverlay(g);

			// epEnd is already in screen space, so only the start is scaled before the markers and
			// the connecting line are drawn.
			if (epRoot != null && epEnd != null) {
				Point scaledStart = imagePanel.getScaled(epRoot.start());
				g.setColor(ColorUtils.addAlpha(Color.WHITE, 0.8f));
				drawMarker(g, scaledStart);
				drawMarker(g, epEnd);
				g.drawLine(scaledStart.x, scaledStart.y, epEnd.x, epEnd.y);
			}
		}

		@Override
		protected void setFocusedRoot(final Root closest) {
			super.setFocusedRoot(closest);
			if (focusedRoot != null) {
				setStatus(Msg.get("PostProcessController.autoModeFocussed"));
			} else {
				setStatus(Msg.get("PostProcessController.autoModePlain"));
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			dragBase = e.getPoint();
			epRoot = findClosestRoot(imagePanel.getUnScaled(dragBase));
			epEnd = null;
			// addRoot can still return null (click outside lines and regions), leaving epRoot null
			// so the drag and release handlers do nothing.
			if (epRoot == null) {
				epRoot = addRoot(e);
				isNew = true;
			} else {
				// An existing root loses its old trace as soon as it is pressed, before the
				// release decides whether to retrace or remove it.
				resetRoot(epRoot);
				isNew = false;
			}
			tracer.resetInfo();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (epRoot != null) {
				// Switches the panel to background-only drawing once, on the first drag event, and
				// repaints for the switch.
				if (!imagePanel.isBackgroundOnly()) {
					imagePanel.setBackgroundOnly(true);
					imagePanel.repaint();
				}
				epEnd = e.getPoint();
				imagePanel.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (epRoot == null) {
				return;
			}

			// No drag: a newly created root is traced automatically from its start, while a plain
			// click on an existing root calls removeRoot, which drops the focused root.
			if (epEnd == null) {
				if (isNew) {
					tracer.traceRoot(epRoot);
				} else {
					removeRoot(epRoot);
				}
			} else {
				tracer.resetInfo();
				// With a drag, the trace runs toward the release point converted to image
				// coordinates.
				tracer.traceRoot(epRoot, imagePanel.getUnScaled(epEnd));
			}

			// Clears the edit state and restores full drawing before returning to the default
			// mode.
			epRoot = null;
			epEnd = null;

			imagePanel.setBackgroundOnly(false);
			imagePanel.refresh();
			buttonGroup.selectDefault();
		}

	}

	/**
	 * The user draws the path by hand. A press picks or creates a root and cuts it back; dragging
	 * or single clicks add points; releasing after a drag or double-clicking commits the path.
	 */
	private class ManualMode extends RootMode {
		protected Root selected;
		/**
		 * Drawn path in screen coordinates; null while no root is being drawn.
		 */
		protected List<Point> path;
		/**
		 * Last mouse position in screen coordinates, used for the rubber-band segment.
		 */
		protected Point current;
		/**
		 * Set by any drag and cleared on commit; a release commits only when it is true.
		 */
		protected boolean dragging;

		@Override
		public void init() {
			super.init();
			tracer.resetInfo();
			selected = null;
			path = null;
			dragging = false;
			// status message before others:
			setStatus(Msg.get("PostProcessController.manualModeFocussed"));
		}

		@Override
		protected void setFocusedRoot(final Root closest) {
			// While a root is being drawn the focus is frozen, so the ring stays on that root even
			// when the mouse passes other starts.
			if (selected == null) {
				super.setFocusedRoot(closest);
			}
		}

		@Override
		public void renderScreenOverlay(final Graphics2D g) {
			super.renderScreenOverlay(g);

			// Path points are already screen coordinates, so they are drawn without conversion.
			if (path != null) {
				g.setColor(Color.WHITE);
				Polygon poly = new Polygon();
				for (Point p : path) {
					poly.addPoint(p.x, p.y);
				}

				// rubber band segment to the current mouse position:
				if (current != null) {
					poly.addPoint(current.x, current.y);
				}

				g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			super.mouseMoved(e);
			current = e.getPoint();
			imagePanel.repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			current = e.getPoint();

			// no selected, so we need to find or create a root:
			if (selected == null) {
				// With nothing selected, the root under the mouse is taken, or a new one is
				// created; if addRoot returns null nothing becomes selected.
				focusedRoot = findClosestRoot(imagePanel.getUnScaled(current));
				if (focusedRoot == null) {
					focusedRoot = addRoot(e);
				}
			}

			// continue if selected:
			if (selected == null && focusedRoot != null) {
				// The path is seeded with the scaled start point, so the drawn path always begins
				// at the root's start even when the press was a few pixels off.
				selected = focusedRoot;
				Point start = resetRoot(selected);

				// start tracing:
				path = new ArrayList<>();
				Point scaled = imagePanel.getScaled(start);
				path.add(scaled);
				setStatus(Msg.get("PostProcessController.manualModePainting"));
				imagePanel.setBackgroundOnly(true);
				imagePanel.repaint();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			super.mouseDragged(e);
			current = e.getPoint();
			dragging = true;
			// Only points more than 2 screen pixels from the last one are kept; from (10,10) a
			// move to (12,11) is about 2.24 away and is added, while (11,11) is about 1.41 away
			// and is skipped.
			if (selected != null && path != null && current.distance(path.get(path.size() - 1)) > 2) {
				path.add(current);
				imagePanel.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			// A press and release without movement does not commit, so the root stays selected and
			// later clicks can add vertices.
			if (selected != null && dragging) {
				updateRoot();
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// A single click adds a vertex; a double click adds its point and then commits.
			if (selected != null) {
				path.add(e.getPoint());
				imagePanel.repaint();
			}
			if (selected != null && e.getClickCount() >= 2) {
				updateRoot();
			}
		}

		/**
		 * Replaces the root's points with the path converted to image coordinates, dropping
		 * consecutive points that map to the same image point. It then resets the drawing state
		 * and returns to the default mode.
		 */
		protected void updateRoot() {
			selected.points.clear();
			for (Point p : path) {
				Point u = imagePanel.getUnScaled(p);
				if (selected.points.size() == 0 || !u.equals(selected.points.get(selected.points.size() - 1))) {
					selected.points.add(u);
				}
			}

			// The length is recomputed because the points were replaced directly, without the
			// tracer.
			selected.length = SimpleRootPathHelper.calcLength(selected);

			selected = null;
			path = null;
			current = null;
			dragging = false;
			imagePanel.setBackgroundOnly(false);
			imagePanel.refresh();
			buttonGroup.selectDefault();
		}
	}

	/**
	 * The user draws a rough corridor. The path becomes a weight map, and the tracer finds the
	 * root inside that corridor from the selected root toward the path's end.
	 */
	private class SemiManualMode extends ManualMode {
		/**
		 * Corridor width in image pixels; the overlay scales it by the panel scale so the band
		 * shown matches the one used for the weight map.
		 */
		public float WEIGHTPATH_WIDTH = 15;
		public int BLUR_STEPS = 10;

		@Override
		public void renderScreenOverlay(Graphics2D g) {
			super.renderScreenOverlay(g);
			if (path != null) {
				g.setColor(ColorUtils.addAlpha(Color.BLUE, 0.3f));
				// At scale 0.5 a width of 15 is drawn as a 7.5-pixel round-capped stroke.
				g.setStroke(new BasicStroke(WEIGHTPATH_WIDTH * (float) imagePanel.getScale(),
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				Polygon poly = new Polygon();
				for (Point p : path) {
					poly.addPoint(p.x, p.y);
				}
				if (current != null) {
					poly.addPoint(current.x, current.y);
				}
				g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
			}
		}

		@Override
		protected void updateRoot() {
			tracer.resetInfo();
			// The path always holds at least the scaled start, so the last element exists.
			Point end = imagePanel.getUnScaled(path.get(path.size() - 1));
			Root root = new Root();
			for (Point p : path) {
				root.points.add(imagePanel.getUnScaled(p));
			}

			BufferedImage weightMap = WeightMapWeightModel.createWeightMap(imagePanel.background, Color.BLACK,
					Color.WHITE, WEIGHTPATH_WIDTH, BLUR_STEPS, root);

			tracer.traceRoot(selected, end, weightMap);

			selected = null;
			path = null;
			current = null;
			dragging = false;
			imagePanel.setBackgroundOnly(false);
			imagePanel.refresh();
			buttonGroup.selectDefault();
		}
	}

	/**
	 * Hovering near an endpoint of any group's measure line activates it, and dragging moves that
	 * endpoint vertically. Release writes the line back and places new root starts along it.
	 */
	private class MeasureLineMode extends PostProcessMode {
		private RootGroup activeGroup;
		/**
		 * Scaled copies of the active group's endpoints, moved during a drag and written back only
		 * on release.
		 */
		private Point[] activeLinePoints;
		/**
		 * 0 for the start, 1 for the end, -1 when no endpoint is under the mouse.
		 */
		private int activeIndex = -1;
		/**
		 * Last drag step; non-null means a drag happened since the last release.
		 */
		private Point delta;

		@Override
		public void init() {
			super.init();
			setStatus(Msg.get("PostProcessController.measureLineEditing"));
		}

		@Override
		public void renderScreenOverlay(final Graphics2D g) {
			g.setColor(Color.RED);
			for (RootGroup grp : result.groups) {
				if (grp.measureLine == null) {
					continue;
				}
				Point[] pts = getScaledMeasureLinePoints(grp.measureLine);
				drawMarker(g, pts[0]);
				drawMarker(g, pts[1]);
			}

			// The active line and its grabbed endpoint are highlighted on top of all groups'
			// markers.
			if (activeLinePoints != null && activeIndex >= 0) {
				g.setColor(ColorUtils.setAlpha(Color.RED, 0.5f));
				g.setStroke(new BasicStroke(3));
				g.drawLine(activeLinePoints[0].x, activeLinePoints[0].y, activeLinePoints[1].x, activeLinePoints[1].y);
				g.setStroke(new BasicStroke(5));
				drawMarker(g, activeLinePoints[activeIndex]);
			}
		}

		/**
		 * Returns new Point objects, so translating them during a drag leaves the line untouched
		 * until release.
		 */
		private Point[] getScaledMeasureLinePoints(final Line line) {
			Point l = imagePanel.getScaled(line.start);
			Point r = imagePanel.getScaled(line.end);
			return new Point[] { l, r };
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			super.mouseMoved(e);
			dragBase = e.getPoint();

			// The first endpoint within MARKER_RADIUS wins. activeLinePoints is overwritten for
			// each group tried, but activeIndex -1 keeps it unused after a miss.
			activeIndex = -1;
			for (RootGroup g : result.groups) {
				if (g.measureLine == null) {
					continue;
				}
				activeLinePoints = getScaledMeasureLinePoints(g.measureLine);
				for (int i = 0; i < activeLinePoints.length; i++) {
					if (activeLinePoints[i].distance(dragBase) < MARKER_RADIUS) {
						activeGroup = g;
						activeIndex = i;
						imagePanel.repaint();
						return;
					}
				}
			}
			imagePanel.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (activeIndex >= 0) {
				// update the measureLines:
				Point current = e.getPoint();
				delta = new Point(current.x - dragBase.x, current.y - dragBase.y);
				// Only the y component is applied, so a drag from (100,50) to (130,58) gives delta
				// (30,8) and moves the endpoint 8 pixels down with x unchanged.
				activeLinePoints[activeIndex].translate(0, delta.y);
				// Advancing dragBase makes each event apply only its own increment.
				dragBase = current;
				imagePanel.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Without a drag, delta is null, so a plain click changes nothing.
			if (delta != null && activeIndex >= 0) {
				setChanged();
				activeIndex = -1;
				// Both endpoints are written back in image coordinates, even though only one
				// moved.
				activeGroup.measureLine.start = imagePanel.getUnScaled(activeLinePoints[0]);
				activeGroup.measureLine.end = imagePanel.getUnScaled(activeLinePoints[1]);

				// change the start positions:
				StartLocator startLocator = new StartLocator(imagePanel.background);
				// Replaces the group's roots completely with fresh roots at the newly located
				// starts, so any traces in this group are discarded.
				activeGroup.roots = Root.fromPointList(startLocator.locateStarts(activeGroup.measureLine));
				imagePanel.refresh();
				delta = null;
			}
		}

	}

	/**
	 * Opens a modal dialog with one label per line, one line per group. Scan fills the text from
	 * the input regions' labels, OK applies it via updateLabels, and any close restores the
	 * earlier zoom and view centre.
	 */
	private class LabelAction implements ActionListener {
		private JDialog dialog;
		private JTextArea input;

		@Override
		public void actionPerformed(ActionEvent e) {
			StringBuilder labels = new StringBuilder();
			for (RootGroup g : result.groups) {
				labels.append(g.label);
				labels.append("\n");
			}
			input = new JTextArea();
			input.setRows(result.groups.size() + 5);
			if (labels.length() > 0) {
				// Drops the trailing line break, so labels A and B give "A\nB", matching the
				// string updateLabels compares against.
				labels.delete(labels.length() - 1, labels.length());
			}
			input.setText(labels.toString());

			JButton scan = new JButton(new AbstractAction(Msg.get("PostProcessController.labelModeScan")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					StringBuilder b = new StringBuilder();
					for (InputRegion r : inputImage.getRegions()) {
						b.append(r.getLabel());
						b.append('\n');
					}
					input.setText(b.toString());
				}
			});
			JButton ok = new JButton(new AbstractAction(Msg.get("ok")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateLabels();
					// Closing goes through a WINDOW_CLOSING event so the listener below restores
					// the view before disposing; cancel does the same.
					dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
				}
			});
			JButton cancel = new JButton(new AbstractAction(Msg.get("cancel")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
				}
			});
			PanelBuilder b = new PanelBuilder(new FormLayout("10dlu,pref,10dlu", "10dlu,pref,5dlu,pref,5dlu,pref,10dlu"));
			CellConstraints cc = new CellConstraints();

			b.addLabel(Msg.get("PostProcessController.labelModeHint"), cc.xy(2, 2));
			b.add(new CustomScrollPane(input), cc.xy(2, 4));

			ButtonBarBuilder bb = new ButtonBarBuilder();
			bb.addGridded(scan);
			bb.addGridded(cancel);
			bb.addGridded(ok);
			b.add(bb.getPanel(), cc.xy(2, 6));

			dialog = new JDialog();

			dialog.add(b.getPanel());
			dialog.pack();

			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

			dialog.addWindowListener(new WindowAdapter() {
				// Scale and centre are captured when this listener is created, before zoomToFit
				// below, so closing restores the view the user had.
				double scale = imagePanel.getScale();
				Point center = imagePanel.getVisibleCenter();

				@Override
				public void windowClosing(WindowEvent e) {
					imagePanel.rescale(scale);
					Point scaled = imagePanel.getScaled(center);
					imagePanel.center(scaled.x, scaled.y);
					dialog.dispose();
				}
			});

			imagePanel.zoomToFit();
			// The dialog is application-modal, so this call returns only after it closes and the
			// default mode is reselected afterwards.
			dialog.setVisible(true);

			buttonGroup.selectDefault();
		}

		/**
		 * Does nothing if the text equals the current labels. Otherwise line i, trimmed, becomes
		 * group i's label; extra lines are ignored and groups without a line keep theirs. With 3
		 * groups and text "x\n y", groups 0 and 1 become "x" and "y".
		 */
		private void updateLabels() {
			String text = input.getText();

			StringBuilder labels = new StringBuilder();
			for (RootGroup g : result.groups) {
				labels.append(g.label);
				labels.append("\n");
			}
			// the dialog text has no trailing line break
			if (labels.length() > 0) {
				labels.deleteCharAt(labels.length() - 1);
			}
			if (!labels.toString().equals(text)) {
				// The change flag is raised before parsing, so it stays set even if reading the
				// lines fails.
				setChanged();
				try {
					List<String> lines = CharStreams.readLines(CharStreams.newReaderSupplier(text));
					for (int i = 0; i < result.groups.size(); i++) {
						if (lines.size() > i) {
							result.groups.get(i).label = lines.get(i).trim();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				imagePanel.refresh();
			}
		}
	}

	/**
	 * Asks whether to keep the measure lines, discard them or cancel. Keep reuses each group's
	 * existing line; discard lets the tracer locate new ones. Both run a full trace in a progress
	 * helper and replace the result's groups.
	 */
	private class RetraceAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			int r = AbstractGUI.showQuestion(Msg.get("PostProcessController.traceModeAsk"),
					new Object[] {Msg.get("PostProcessController.traceModeKeep"),
					Msg.get("PostProcessController.traceModeDiscard"),
					Msg.get("cancel"), },
					JOptionPane.YES_NO_CANCEL_OPTION);

			if (r == AbstractGUI.CANCEL) {
				// cancel, no retrace
				buttonGroup.selectDefault();
				return;
			} else if (r == AbstractGUI.YES) {
				// retrace with keeping lines
				final boolean keepLines = true;
				setChanged();
				tracer.resetInfo();
				new ProgressMonitorHelper(Msg.get("PostProcessController.traceModeStatus"), true) {
					@Override
					public void action(ProgressMonitorHelper pmh) {
						try {
							ImageTracer tr = new ImageTracer() {
								@Override
								protected Line locateMeasureLine(int index, InputRegion region, MeasureLineLocator lineLocator) {
									// Returns the existing line of the group at the same index
									// when one exists; with keepLines false it always falls back
									// to normal locating.
									if (keepLines &&
											result.groups != null &&
											result.groups.size() > index) {
										return result.groups.get(index).measureLine;
									}
									return super.locateMeasureLine(index, region, lineLocator);
								}
							};
							// Traces a freshly built InputImage from the same file and config
							// rather than reusing the current one.
							ImageResult r = tr.trace(new InputImage(inputImage.getFile(), inputImage.getConfig()), null, pmh);
							// All groups, including manual root edits, are replaced by the new
							// trace.
							result.groups = r.groups;
						} catch (IOException e) {
							// we cannot recover from this...
							Logging.error("", e);
						}
						// Refreshes even when the trace failed, leaving the previous groups in
						// place.
						imagePanel.refresh();
					}
				}.start();
			} else {
				// retrace with discarding lines
				final boolean keepLines = false;
				setChanged();
				tracer.resetInfo();
				new ProgressMonitorHelper(Msg.get("PostProcessController.traceModeStatus"), true) {
					@Override
					public void action(ProgressMonitorHelper pmh) {
						try {
							ImageTracer tr = new ImageTracer() {
								@Override
								protected Line locateMeasureLine(int index, InputRegion region, MeasureLineLocator lineLocator) {
									if (keepLines &&
											result.groups != null &&
											result.groups.size() > index) {
										return result.groups.get(index).measureLine;
									}
									return super.locateMeasureLine(index, region, lineLocator);
								}
							};
							ImageResult r = tr.trace(new InputImage(inputImage.getFile(), inputImage.getConfig()), null, pmh);
							result.groups = r.groups;
						} catch (IOException e) {
							// we cannot recover from this...
							Logging.error("", e);
						}
						imagePanel.refresh();
					}
				}.start();
			}

			buttonGroup.selectDefault();
		}
	}

	/**
	 * Disposes the frame.
	 */
	private class CloseAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			frame.dispose();
		}
	}

	public PostProcessController(final InfoPanel imagePanel, final ButtonPanel buttons, final StatusBar status,
			final JFrame frame) {
		this.imagePanel = imagePanel;
		this.frame = frame;
		this.status = status;

		modeHelper = new ModeHelper(imagePanel);

		// Each mode instance is bound to its button; ModeHelper installs it on the image panel
		// when that button is selected.
		ModeButton auto = modeHelper.createButton(Msg.get("PostProcessController.autoMode"), Style.AUTO_MODE_ICON,
				new AutoMode());
		ModeButton semi = modeHelper.createButton(Msg.get("PostProcessController.semimanualMode"),
				Style.SEMIMANUAL_MODE_ICON, new SemiManualMode());
		ModeButton manu = modeHelper.createButton(Msg.get("PostProcessController.manualMode"), Style.MANUAL_MODE_ICON,
				new ManualMode());
		ModeButton line = modeHelper.createButton(Msg.get("PostProcessController.measurelineMode"),
				Style.MEASURELINE_MODE_ICON, new MeasureLineMode());
		buttonGroup = new RotatingButtonGroup();
		buttonGroup.add(auto);
		buttonGroup.add(semi);
		buttonGroup.add(manu);
		// The measure-line button is added with a false flag, unlike the three root modes.
		buttonGroup.add(line, false);
		buttons.addButton(auto);
		buttons.addButton(semi);
		buttons.addButton(manu);
		buttons.addButton(line);
		buttons.addButton(new ActionButton(Msg.get("PostProcessController.retraceMode"), Style.TRACE_MODE_ICON,
				new RetraceAction()));
		buttons.addButton(new ActionButton(Msg.get("PostProcessController.labelMode"), Style.LABELS_MODE_ICON,
				new LabelAction()));
		buttons.addButton(new ActionButton(Msg.get("PostProcessController.close"), Style.CLOSE_MODE_ICON,
				new CloseAction()));

		new GlobalKeyListener(imagePanel) {
			@Override
			public boolean handleKeyReleased(KeyEvent e) {
				// Returns true only for Tab and C, passing every other key on.
				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					buttonGroup.toggle();
				} else if (e.getKeyCode() == KeyEvent.VK_C) {
					copyOverridesToClipboard();
				} else {
					return false;
				}
				return true;
			}
		};

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Frees the input image, panel and tracer resources when the user closes the
				// frame.
				flush();
			}
		});

		// Clears the change flag, selects the default mode and initialises the mode helper.
		reset();
	}

	/**
	 * For alternative, template based approach to create overrides for configs:
	 */
	private void copyOverridesToClipboard() {
		// Writes two lines per group that has a measure line: its endpoints under the line key,
		// and its roots' start points, in group order, under the start-points key.
		StringBuilder b = new StringBuilder();
		for (RootGroup g : result.groups) {
			if (g.measureLine == null) {
				continue;
			}
			// Key prefix is REGION_NAMESPACE followed by the regionId, then the separator and the
			// override key.
			String id = InputImage.REGION_NAMESPACE + g.regionId;
			b.append(id);
			b.append(Configuration.NAMESPACE_SEPARATOR);
			b.append(ImageTracer.OVERRIDE_LINE_KEY);
			b.append(" = ");
			List<Point> line = new ArrayList<>();
			line.add(g.measureLine.start);
			line.add(g.measureLine.end);
			b.append(Configuration.serializePointList(line));
			b.append("\n");

			b.append(id);
			b.append(Configuration.NAMESPACE_SEPARATOR);
			b.append(ImageTracer.OVERRIDE_STARTPOINTS_KEY);
			b.append(" = ");
			List<Point> points = new ArrayList<>();
			for (Root r : g.roots) {
				points.add(r.start());
			}
			b.append(Configuration.serializePointList(points));
			b.append("\n");
		}

		StringSelection txt = new StringSelection(b.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(txt, null);

		AbstractGUI.showMessage("Start line and start point overrides have been copied to the clipboard");
	}

	public void reset() {
		// The change flag is cleared first, so edits are counted from this point on.
		hasChanges = false;
		buttonGroup.selectDefault();
		modeHelper.init();
	}

	private void setChanged() {
		hasChanges = true;
	}

	public boolean hasChanges() {
		return hasChanges;
	}

	private void setStatus(final String status) {
		this.status.setText(status);
		this.status.repaint();
	}

	public ImageResult getResult() {
		return result;
	}

	public void setResult(final ImageResult result) {
		this.result = result;
	}

	public void flush() {
		// Each resource is null-checked because this can run before setInput has set them.
		if (inputImage != null) {
			inputImage.flush();
		}
		if (imagePanel != null) {
			imagePanel.flush();
		}
		if (tracer != null) {
			tracer.flush();
		}
	}

	public void setInput(final InputImage input) {
		// Reset and flush act on the previous input and tracer before they are replaced by ones
		// built from the new input.
		reset();
		flush();
		tracer = new RootTracer(input.getConfig(), input.getImage());
		inputImage = input;
	}

}
