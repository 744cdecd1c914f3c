/*
 * A TextHelper preset with the popup text, background and border colors from Style, padding 8 and
 * corner radius 6.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.utils.TextHelper;

import java.awt.Graphics;

public class CustomTextHelper extends TextHelper{

	public CustomTextHelper(Graphics graphics) {
		super(graphics);
		setColor(Style.POPUP_TEXT_COLOR);
		setBackgroundColor(Style.POPUP_BACKGROUND_COLOR);
		setBorderColor(Style.POPUP_BORDER_COLOR);
		setBorderPadding(8);
		setBorderRadius(6);
	}

}
