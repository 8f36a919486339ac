/*
 * Displays one wiki entry as a scrollable page. setEntry splits the entry text into word and link
 * tokens, wraps them into Lines no wider than the canvas minus padding, and collects the links in
 * text order. paint draws the title and then only the lines inside the clip, recording each
 * painted token's x, which partial repaints of a token rely on. Up and down scroll by a screen
 * less one line, left and right step the highlight through the links, and FIRE or a second tap on
 * the highlighted visible link sends LINK_SELECTED to the listener, which reads the link text
 * through getSelected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MikiCanvas extends Canvas {

	/**
	 * Sent to the listener when a link is activated from the canvas itself; the MIDlet handles it
	 * the same way as its own go-to command.
	 */
	public static final Command LINK_SELECTED = new Command("Go to", Command.OK, 0);
	
	private MikiDB.Entry entry = null;
	
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private int paddingY = 5;
	private int paddingX = 3;
	private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font linkFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	private int textColor = 0x000000;
	
	private Line[] lines = null;
	private Vector links = new Vector();
	private Token highlighted = null;
	
	private int scrollY = 0;

	/**
	 * Kept as a copy so the key and pointer handlers can send LINK_SELECTED themselves.
	 */
	private CommandListener listener = null;
	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		this.listener = listener;
	}
		
	/**
	 * Page height in pixels: title line, gap, then one text line per wrapped Line. It needs lines,
	 * so setEntry must have run with a non-null entry.
	 */
	private int calcTotalHeight() {
		return titleFont.getHeight() + paddingY + lines.length * textFont.getHeight();
	}
	
	/**
	 * The extra text line lets the last line scroll fully clear of the bottom edge. Example: total
	 * 200, screen 160, line height 14 gives 54. Short pages give a negative value, which
	 * limitScrollY turns into 0.
	 */
	private int calcMaxScrollY() {
		return calcTotalHeight() - getHeight() + textFont.getHeight();
	}
	
	/**
	 * A page step is one screen minus one line, so consecutive screens share a line.
	 */
	private int calcScrollDist() {
		return getHeight() - textFont.getHeight();
	}
	
	/**
	 * Math.max is applied last, so when the page is shorter than the screen the result is 0, not
	 * negative.
	 */
	private int limitScrollY(int y) {
		return Math.max(0, Math.min(y, calcMaxScrollY()));
	}
	
	protected synchronized void keyPressed(int keyCode) {
		// getGameAction throws IllegalArgumentException for an invalid key code; the catch drops
		// that key press.
		try {
			// -1 means nothing is highlighted, so RIGHT from there selects link 0.
			int hi = -1;
			if (highlighted != null) hi = links.indexOf(highlighted);
			int oldHi = hi;
			int sy = scrollY;
			
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					sy -= calcScrollDist();
					break;
				case Canvas.DOWN:
					sy += calcScrollDist();
					break;
				case Canvas.LEFT:
					hi--;
					break;
				case Canvas.RIGHT:
					hi++;
					break;
				case Canvas.FIRE:
					if (listener != null && highlighted != null && isVisible(highlighted)) {
						listener.commandAction(LINK_SELECTED, this);
					}
					// FIRE neither scrolls nor moves the highlight.
					return;
			}
			
			sy = limitScrollY(sy);
			if (sy != scrollY) {
				scrollY = sy;
				repaint();
			}
			
			// Moves past either end are ignored and the highlight stays. Example: 3 links, hi 2,
			// RIGHT gives 3, which fails hi < links.size().
			if (hi != oldHi && hi >= 0 && hi < links.size()) {
				Token link = (Token)links.elementAt(hi);
				// Scrolling before setHighlighted means the partial repaints use the new scroll
				// offset.
				if (!isVisible(link)) show(link);
				setHighlighted(link);
			}
		}
		catch (IllegalArgumentException ex) {}
	}
	
	protected synchronized void pointerPressed(int x, int y) {
		y += scrollY - (titleFont.getHeight() + paddingY);
		x -= paddingX;
		
		Token link = null;
		int line = y / textFont.getHeight();
		if (y >= 0 && line < lines.length) {
			link = lines[line].findTokenAt(x);
			if (link != null && !link.isLink()) link = null;
		}
		
		// The first tap only highlights a link; a second tap on the same visible link activates
		// it.
		if (listener != null && highlighted != null && isVisible(highlighted) && highlighted == link) {
			setHighlighted(link);
			listener.commandAction(LINK_SELECTED, this);
		}
		else {
			setHighlighted(link);
		}
	}

	private boolean isVisible(Token token) {
		// Visible only when the whole line lies within the canvas; its bottom must be strictly
		// above getHeight().
		int y = titleFont.getHeight() + paddingY - scrollY + token.getLine() * textFont.getHeight();
		return 0 <= y && (y + textFont.getHeight()) < getHeight();
	}
	
	private void show(Token token) {
		// Using the line's page y as scrollY puts that line at the top of the screen, unless
		// clamping stops at the end of the page.
		int y = titleFont.getHeight() + paddingY + token.getLine() * textFont.getHeight();
		y = limitScrollY(y);
		if (scrollY != y) {
			scrollY = y;
			repaint();		
		}
	}
	
	private void setHighlighted(Token token) {
		// This also skips the case where both are null, so no repaint is requested.
		if (highlighted == token) return;
		
		Token oldHigh = highlighted;
		highlighted = token;
		// Only the old and new token areas are redrawn, placed by the x each token recorded when
		// it was last painted.
		repaint(oldHigh);
		repaint(highlighted);
	}
	
	private void repaint(Token token) {
		if (token == null) return;
		int y = titleFont.getHeight() + paddingY - scrollY + token.getLine() * textFont.getHeight();
		repaintClip(
			token.getX(), y, token.getWidth(), textFont.getHeight());
	}
	
	/**
	 * Both corners are clamped to the canvas, so a token partly off screen gives a trimmed region.
	 * Example: y -10, height 14 becomes y 0, height 4.
	 */
	private void repaintClip(int x, int y, int width, int height) {
		int x1, y1, x2, y2;
		x1 = x;
		y1 = y;
		x2 = x + width;
		y2 = y + height;
		
		x1 = Math.max(0, Math.min(x1, getWidth()));
		y1 = Math.max(0, Math.min(y1, getHeight()));
		x2 = Math.max(0, Math.min(x2, getWidth()));
		y2 = Math.max(0, Math.min(y2, getHeight()));
		
		repaint(x1, y1, Math.abs(x1 - x2), Math.abs(y1 - y2));
	}
	
	public MikiDB.Entry getEntry() { return entry; }
	
	public String getSelected() {
		if (highlighted == null) return null;
		return highlighted.getText();
	}
	
	/**
	 * Wrapping uses the canvas width at the time of this call. With a null entry the old lines
	 * stay, but paint draws nothing.
	 */
	public synchronized void setEntry(MikiDB.Entry entry) {
		this.entry = entry;
		scrollY = 0;
		if (entry != null) {
			highlighted = null;
			links.removeAllElements();
			lines = parseLines(entry.getText(), links, 
				getWidth() - 2 * paddingX);
		}
		repaint();
	}
	
	public synchronized void paint(Graphics g) {
		if (entry == null) return;
		
		// background
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// draw title
		g.setColor(textColor);
		String title = entry.getTitle();			
		g.setFont(titleFont);		
		// Drawing the title at -scrollY makes it scroll away with the text.
		g.drawString(title, getWidth()/2, -scrollY, Graphics.TOP | Graphics.HCENTER);
		
		// draw text - optimised by excluding lines outside of the clipping area
		int clip_y = g.getClipY();
		int clip_h = g.getClipHeight();
		int y = titleFont.getHeight() + paddingY - scrollY;
		int h = textFont.getHeight();
		g.setFont(textFont);
		for (int i = 0; i < lines.length; i++) {
			// A line is drawn only if its band from y to y+h touches the clip rectangle; tokens
			// not drawn keep their earlier x.
			if ((clip_y <= y + h) && (y <= clip_y + clip_h)) {
				lines[i].paint(g, paddingX, y);
			}
			
			y += h;
		}
		
		// draw scroll-up arrow
		int arrowX = getWidth() - 3;
		if (scrollY > 0) {
			int arrowY = 2;
			g.drawLine(arrowX, arrowY, arrowX, arrowY + 5);
			g.drawLine(arrowX, arrowY, arrowX - 2, arrowY + 2);
			g.drawLine(arrowX, arrowY, arrowX + 2, arrowY + 2);
		}
		
		// draw scroll-down arrow
		if (scrollY < calcMaxScrollY()) {
			int arrowY = getHeight() - 2;
			g.drawLine(arrowX, arrowY, arrowX, arrowY - 5);
			g.drawLine(arrowX, arrowY, arrowX - 2, arrowY - 2);
			g.drawLine(arrowX, arrowY, arrowX + 2, arrowY - 2);
		}
	}
	
	/**
	 * Greedy wrap: a token that would push the width past maxWidth starts a new line, unless the
	 * current line is empty, so an over-wide token gets a line of its own. A "\n" token reports
	 * the full canvas width, so it always ends up alone on its own Line.
	 */
	private Line[] parseLines(String text, Vector links, int maxWidth) {
		Vector lines = new Vector();
		Vector tokens = new Vector();
		
		int width = 0;
		Token[] tokenArray = tokenise(text);
		
		for (int i = 0; i < tokenArray.length; i++) {
			Token token = tokenArray[i];
			// Links are collected in text order, which is the order LEFT and RIGHT step through.
			if (token.isLink()) links.addElement(token);
			
			if (width + token.getWidth() > maxWidth && tokens.size() != 0) {
				// start a new line
				Token[] tokensToPut = new Token[tokens.size()];
				tokens.copyInto(tokensToPut);
				tokens.removeAllElements();
				width = 0;
				lines.addElement(new Line(lines.size(), tokensToPut));
			}
			
			width += token.getWidth();
			tokens.addElement(token);
		}

		// rest
		Token[] tokensToPut = new Token[tokens.size()];
		tokens.copyInto(tokensToPut);
		tokens.removeAllElements();
		lines.addElement(new Line(lines.size(), tokensToPut));
		
		Line[] linesArray = new Line[lines.size()];
		lines.copyInto(linesArray);
		return linesArray;
	}
	
	/**
	 * Splits on space, newline and '['. Each space or newline becomes its own token, and
	 * everything after '[' up to ']' becomes one link token, spaces included. Adjacent delimiters
	 * produce empty zero-width words: "a  b" yields "a", " ", "", " ", "b".
	 */
	private Token[] tokenise(String s) {
		Vector tokens = new Vector();
		StringBuffer buffer = new StringBuffer();
		
		boolean inLink = false;
		String delimiters = "[ \n";
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			
			if (inLink) {
				// A link left unclosed at the end of the text still becomes a link token and keeps
				// its last character.
				if (c == ']' || i == s.length() - 1) {
					if (c != ']') buffer.append(c);
					
					inLink = false;
					String word = buffer.toString();
					tokens.addElement(new Token(word, true));
					buffer.setLength(0);
				}
				else {
					buffer.append(c);
				}
			}
			else {
				if (delimiters.indexOf(c) != -1 || i == s.length() - 1) {
					
					// At the end of the text the last character is kept only when it is not a
					// delimiter.
					if (delimiters.indexOf(c) == -1) buffer.append(c);
					
					String word = buffer.toString();
					tokens.addElement(new Token(word, false));
					buffer.setLength(0);
					
					if (c == '[') {
						inLink = true;
					}
					else if (c == ' ' || c == '\n') {
						tokens.addElement(new Token(String.valueOf(c), false));
					}
				}
				else {
					buffer.append(c);
				}
			}
		}
			
		Token[] tokenArray = new Token[tokens.size()];
		tokens.copyInto(tokenArray);		
		return tokenArray;
	}
		
	/**
	 * line and x stay -1 until the token is placed in a Line and painted.
	 */
	class Token {
		private String text;
		private int line = -1;
		private int x = -1;
		private boolean link = false;
		
		public Token(String text, boolean link) {
			this.text = text;
			this.link = link;
		}
		
		public int getLine() { return line; }
		public void setLine(int line) { this.line = line; }
		
		public int getX() { return x; }
		public void setX(int x) { this.x = x; }
		
		public boolean isLink() { return link; }
		public String getText() { return text; }
		
		public int getWidth() { 
			// Reporting the full canvas width forces parseLines to wrap both before and after a
			// newline.
			if (text.equals("\n")) return MikiCanvas.this.getWidth();
			else return textFont.stringWidth(text);
		}
		
		public void paint(Graphics g, int x, int y) {
			this.x = x;
			
			if (text.equals("\n")) return;
			
			// highlight token if necessary
			if (highlighted == this) {
				g.setColor(textColor);
				// The highlighted token is drawn inverted: a filled text-coloured box with white
				// text.
				g.fillRect(x, y, getWidth(), textFont.getHeight());
				g.setColor(0xFFFFFF);
			}
			else {
				g.setColor(textColor);
			}
			
			g.setFont(link ? linkFont : textFont);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	class Line {
		private int index = 0;
		private Token[] tokens = null;
		
		public Line(int index, Token[] tokens) {
			
			this.index = index;
			this.tokens = tokens;
			for (int i = 0; i < tokens.length; i++) {
				tokens[i].setLine(index);
			}
		}
		
		/**
		 * Widths are summed from 0 rather than taken from the recorded x. The half-open test gives
		 * a boundary pixel to the right-hand token, and zero-width tokens never match.
		 */
		public Token findTokenAt(int x) {
			int width = 0;
			for (int i = 0; i < tokens.length; i++) {
				Token token = tokens[i];
				int token_width = token.getWidth();
				
				if (width <= x && x < (width + token_width)) {
					return token;
				}
				
				width += token_width;
			}
			
			// not found
			return null;
		}
		
		public void paint(Graphics g, int x, int y) {
			for (int i = 0; i < tokens.length; i++) {
				Token token = tokens[i];
				token.paint(g, x, y);
				x += token.getWidth();
			}
		}
	}
}
