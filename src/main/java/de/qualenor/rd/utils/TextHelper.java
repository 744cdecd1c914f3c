package de.qualenor.rd.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects text runs, each with its own font and color, line by line, measures their total size,
 * then draws them at once inside an optional rounded box.
 */
public class TextHelper {
	/** A text consists of the font, color, x/y coordinates and the string */
	public static class Text {
		public Font font;
		public Color color;
		public int x, y;
		public String text;
		public Text(Font font, Color c, int x, int y, String text) {
			this.font 		= font;
			this.color 		= c;
			this.x 			= x;
			this.y 			= y;
			this.text 		= text;
		}
	}

	//----------------------------------------------------------------------
	// Properties
	//----------------------------------------------------------------------

	/** Reference to graphics instance */
	protected Graphics graphics;
	/** Some drawing parameters: Current font */
	protected Font currentFont;
	/** Maximum width of all text lines */
	protected int maxWidth;
	/** Text height of next added line */
	protected int nextLineHeight;
	/** Text X position where we are at */
	protected int currentX;
	/** Text Y position where we are at */
	protected int currentY;
	/** Current line is an empty line (if we change some parameters within the current line, this has an impact to the whole current line) */
	protected boolean currentLineEmpty;
	/** A list of all texts to be rendered */
	protected List<Text> texts;

	//----------------------------------------------------------------------
	// Background Properties
	//----------------------------------------------------------------------

	/** Some drawing parameters: Color of text-infoBox background */
	protected Color backgroundColor;
	/** Some drawing parameters: Color of text-infoBox border */
	protected Color borderColor;
	/** Some drawing parameters: The border radius of the infoBox */
	protected int borderRadius;
	/** Some drawing parameters: The padding of the infoBox */
	protected int borderPadding;

	/** Current text color */
	protected Color currentColor;

	//----------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------

	public TextHelper(Graphics graphics) {
		// Works on a copy so the font changes made here never reach the caller's Graphics. The
		// copy is only used for measuring.
		this.graphics 			= graphics.create();
		currentFont 			= graphics.getFont();
		currentColor 			= graphics.getColor();
		reset();
	}

	protected void reset() {
		maxWidth				= 0;
		currentY				= 0;
		texts					= new ArrayList<>();
		// The first line starts empty, with the current font size as its height. currentY moves
		// only when text is added.
		addLineBreak();
	}

	//----------------------------------------------------------------------
	// Change appearance of following strings
	//----------------------------------------------------------------------

	/**
	 * Sets a new font style.
	 * @param style New style flags of the font.
	 */
	public void setFont(int style) {
		setFont(style, currentFont.getSize2D());
	}


	/**
	 * Changes font size.
	 * @param size new size of the font.
	 */
	public void setFont(float size) {
		setFont(currentFont.getStyle(), size);
	}

	/**
	 * Sets a new font style/size.
	 * @param style New style flags of the font.
	 * @param size New size of the font.
	 */
	public void setFont(int style, float size) {
		currentFont = currentFont.deriveFont(style, size);
		graphics.setFont(currentFont);

		// The height of a line follows the font only until text is on that line. (int) truncates,
		// so 12.5 becomes 12.
		if (currentLineEmpty) nextLineHeight = (int)size;
	}

	public void setColor(Color color) {
		currentColor = color;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderRadius(int borderRadius) {
		this.borderRadius = borderRadius;
	}

	public void setBorderPadding(int borderPadding) {
		this.borderPadding = borderPadding;
	}

	//----------------------------------------------------------------------
	// Add string
	//----------------------------------------------------------------------

	/**
	 * Adds a new text to the current line and advances the currentX value by the width of the text.
	 * @param string The text to be added (current font and color are used)
	 */
	public void add(String string) {
		if (currentLineEmpty) {
			currentLineEmpty = false;
			// currentY is the baseline of the line. It advances once, on the first text of a line,
			// so several line breaks with no text between them add no height.
			currentY += nextLineHeight;
		}
		texts.add(new Text(currentFont, currentColor, currentX, currentY, string));
		// Measured with the current font, since setFont also sets it on graphics. The width is
		// truncated to an int.
		addSpace((int)getBounds(string).getWidth());
	}

	/**
	 * Increases the text X value.
	 * @param width Width in pixels to advance by.
	 */
	public void addSpace(int width) {
		currentX += width;
		// Trailing addSpace calls also widen the box.
		if (currentX > maxWidth) maxWidth = currentX;
	}

	/** Adds a line break with the current font height */
	public void addLineBreak() {
		addLineBreak(currentFont.getSize());
	}

	/**
	 * Inserts a line break and sets the following line's height.
	 * @param lineHeight New height of the next line.
	 */
	public void addLineBreak(int lineHeight) {
		currentLineEmpty = true;
		nextLineHeight = lineHeight;
		currentX = 0;
	}

	//----------------------------------------------------------------------
	// Create image
	//----------------------------------------------------------------------

	public Dimension getBounds() {
		// The height is the sum of the line heights, which are font sizes rather than measured
		// ascent and descent, plus the padding on both sides.
		return new Dimension(maxWidth + 2*borderPadding, currentY + 2*borderPadding);
	}

	public Rectangle render(Graphics graphics, int x, int y) {
		Dimension bounds	= getBounds();
		Graphics g 			= graphics.create();

		if (backgroundColor != null) {
			g.setColor(backgroundColor);
			// The fill comes before the border so the border stays visible.
			g.fillRoundRect(x, y, bounds.width, bounds.height, borderRadius, borderRadius);
		}
		if (borderColor != null) {
			g.setColor(borderColor);
			g.drawRoundRect(x, y, bounds.width, bounds.height, borderRadius, borderRadius);
		}

		for (Text t : texts) {
			g.setFont(t.font);
			g.setColor(t.color);
			// t.x and t.y are offsets inside the padded box. Each baseline is raised by 2 pixels.
			g.drawString(t.text, borderPadding + x + t.x, borderPadding - 2 + y + t.y);
		}

		g.dispose();

		return new Rectangle(x, y, bounds.width, bounds.height);
	}

	public Rectangle renderCentered(Graphics graphics, int x, int y) {
		// For example, width 50 at x 100 starts the box at 75.
		return render(graphics, (int)Math.round(x - getBounds().width/2.), y);
	}

	public Rectangle renderRight(Graphics graphics, int x, int y) {
		return render(graphics, x - getBounds().width, y);
	}

	//----------------------------------------------------------------------
	// Internal text metrics
	//----------------------------------------------------------------------

	protected Rectangle2D getBounds(String string) {
		return graphics.getFontMetrics().getStringBounds(string, graphics);
	}

	protected Rectangle2D getBounds(Text text) {
		// Uses the Text's own font on a copy so the helper's current font is not changed.
		Graphics child = graphics.create();
		child.setFont(text.font);
		Rectangle2D bounds = child.getFontMetrics().getStringBounds(text.text, child);
		child.dispose();
		return bounds;
	}

}
