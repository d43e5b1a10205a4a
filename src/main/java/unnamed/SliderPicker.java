/*
 * Shows a vertical, wrap-around menu of text items drawn with a bitmap font, lets the user move
 * one highlighted selection with keys, and sets finished when a confirm key is pressed. layoutMenu
 * has to run first: it stores the items, can build shortened labels, computes row geometry for
 * mode 0, 1 or 2, then calls load and refreshRows. When every item fits (itemCount <=
 * visibleCount), keys move selected at once and paintStatic draws items in place. Otherwise keys
 * set flag 32 plus direction flag 8 or 16 and queue steps; update slides scrollOffset 5 pixels per
 * call until a whole row stride has passed, then moves selected and refills rowText for
 * paintScrolling. Items whose itemFlags entry is 1 get their own colour and are skipped by
 * selection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SliderPicker extends MenuScreen 
{
	/**
	 * Pixel distance between consecutive rows (itemHeight + itemGap), narrowed to a byte.
	 */
	byte itemStride = 0;
	/**
	 * Distance scrollOffset must reach in update before one row step completes; layoutMenu, load
	 * and every completed step set it back to itemStride.
	 */
	byte scrollThreshold = 0;

	/**
	 * Pixel offset of the running scroll animation: it grows by 5 per update for flag 8 and
	 * shrinks by 5 for flag 16, and it returns to 0 when a step completes.
	 */
	private static int scrollOffset = 0;
	/**
	 * Row steps still to run in the current scroll; handleScrollingKey keeps it at 4 or less, and
	 * update ends the scroll once it drops to 0.
	 */
	private byte queuedSteps = 0;
	
	private SoundControl feedback = null;
	/**
	 * Static; enableFeedback sets it and nothing in this class clears it.
	 */
	private static boolean feedbackEnabled = false;
	private int centerX = 0;
	private int centerY = 0;
	/**
	 * Clamped to the item count in layoutMenu.
	 */
	private byte visibleCount = 0; // number of items to show 
	private int itemWidth = 0;
	private int itemHeight = 0;
	private int highlightHeight = 0;
	private int itemGap = 0;
	/**
	 * Index into rowText of the row that shows the selected item, (visibleCount + 2) / 2; with
	 * visibleCount 5 it is 3, so rowText[0..2] hold earlier items and rowText[3..6] the selected
	 * and later ones.
	 */
	private byte focusRow = 0;
	/**
	 * Top and height of the clip rectangle that all item drawing is limited to.
	 */
	private int startY = 0;
	private int viewHeight = 0;
	/**
	 * Holds visibleCount + 2 labels, one extra row above and one below the view, so a row sliding
	 * in during a scroll already has its text.
	 */
	private String[] rowText = null;
	/**
	 * Per item, the label cut to fit the width, parallel to items.
	 */
	private String[] shortRowText = null;
	
	/**
	 * Mode 1 takes the caller's row height and fills a box behind each row; modes 0 and 2 use the
	 * font height plus 2, and mode 2 also draws a taller image-edged selection bar.
	 */
	private byte mode = 0;
	
	private Image lineHorizontalImage = null;
	private Image lineVerticalImage = null;
	/**
	 * Extra pixels added to scrollShift per update in mode 2, so the rows next to the bar move
	 * further than the others.
	 */
	private int highlightShift = 0;
	private int scrollShift = 0;
	/**
	 * One entry per item; value 1 marks an item drawn in the flagged colour and stepped over by
	 * the selection.
	 */
	private byte[] itemFlags = null;
	/**
	 * The itemFlags value of the item shown in each rowText row, filled by refreshRows.
	 */
	private byte[] rowFlags = null;
	
	/**
	 * Starts at -1 so the first load always fetches the images; load sets it to 0 so later calls
	 * reuse them.
	 */
	private byte imageState = -1;
	private boolean allowSpecialKey = false;
	private boolean useShortText = false;
	/**
	 * Reset to 0 on every selection move, so drawScrolling restarts the focused long label from
	 * its start.
	 */
	private int frameCounter = 0;
	private byte resetFlag = 0;
	
	/**
	 * firstRowY is the top of item 0 in the static layout; upperRowY is the top of rowText[0] in
	 * the scrolling layout, about one stride higher; listY is the first row of backgrounds or bar
	 * positions.
	 */
	private int firstRowY = 0;
	private int upperRowY = 0;
	private int topArrowY = 0;
	private int bottomArrowY = 0;
	private int listY = 0;
	/**
	 * Makes the next paint call refreshRows once.
	 */
	private boolean needsRefresh = true;
	
	/**
	 * Pixel size of each arrow, counted twice in totalHeight.
	 */
	private int arrowSize = 6;
	
	/**
	 * Leaves every layout field at its default, so layoutMenu must run before painting or key
	 * handling.
	 */
	public SliderPicker() {
		super();
		enableFeedback();
	}
	
	public SliderPicker(BitmapFont font, int width, int height, Painter painter, boolean withFeedback) {
		super(font, width, height, painter);
		
		// Starts with no scroll or direction flags and font type 0 until layoutMenu chooses one.
		clearFlags();
		setFontType(0);
		if (withFeedback) {
			enableFeedback();
		}
	}
	
	public void layoutMenu(
		String items[],
		int centerX,
		int centerY,
		int visibleCount,
		int itemWidth,
		int itemHeight,
		int itemGap,
		int fontType,
		byte mode,
		boolean allowSpecialKey,
		boolean useShortText) 
	{
		// Clears selection, scroll state and flags so a menu that is already laid out can be laid
		// out again.
		reset();
		
		// With 3 items and visibleCount 5, only 3 rows are shown, and itemCount <= visibleCount
		// later picks the static paths.
		if (items.length <= visibleCount) {
			visibleCount = items.length;
		}
		
		this.itemCount = (byte) items.length;
		// The caller's array itself is kept; setItem writes into it.
		this.items = items;
		
		// build shortened labels that fit the available width
		if (useShortText) {
			
			// special case here for scrolling listbox
			int maxWidth = GameScreen.screenWidth; // default 
			// Mode 1 cuts labels to the item width; every other mode cuts them to the screen
			// width.
			if (mode == 1) {
				maxWidth = itemWidth;
			}
			// uses 3 dots at the moment, could use variable
			this.shortRowText	= new String[this.items.length];
			for (int i = 0; i < this.shortRowText.length; i++) {
				// Grows a prefix one character at a time, storing it while it stays narrower than
				// maxWidth; at the first prefix of f + 1 characters that reaches maxWidth it keeps
				// f - 3 characters plus three dots. If the 12-character prefix is the first too
				// wide (f = 11), the label becomes 8 characters and "...". A label that never
				// reaches the width is stored whole.
				for (int f = 0; f < this.items[i].length(); f++) {
					if (font.measureWidth(this.items[i].substring(0, f+1), fontType) >= maxWidth) {
						this.shortRowText[i] = this.items[i].substring(0, f-3) + "...";
						break;
					} else {
						this.shortRowText[i] = this.items[i].substring(0, f+1);
					}
				}
			}
		}
		
		this.centerX = centerX;
		this.centerY = centerY;
		this.visibleCount = (byte) visibleCount;
		this.itemWidth = itemWidth;
		// The itemHeight argument is used only in mode 1; modes 0 and 2 take it from the font, and
		// any other mode keeps the previous value.
		if (mode == 0) {
			this.itemHeight = font.getCharHeight(fontType) + 2;
		} else {
			if (mode == 1) {
				this.itemHeight = itemHeight;	
			} else {
				if (mode == 2) {
					this.itemHeight = font.getCharHeight(fontType) + 2;
				}
			}
		}
		this.itemGap = itemGap;
		this.itemStride = (byte) (this.itemHeight + this.itemGap);
		this.scrollThreshold = this.itemStride;
		// One extra row sits on each side of the view, so the focus row is the middle of
		// visibleCount + 2 rows.
		this.focusRow = (byte) ((this.visibleCount + 2) / 2);
		// Centres the rows on centerY: visibleCount 5, stride 14, centerY 100 give startY 100 - 70
		// / 2 = 65 and viewHeight 70. In mode 2, load replaces both with values that allow for the
		// taller bar.
		this.startY = centerY - visibleCount * (this.itemHeight + this.itemGap) / 2;
		this.viewHeight = visibleCount * (this.itemHeight + this.itemGap);
		
		this.rowText = new String[visibleCount + 2];
		for (int i = 0; i < this.rowText.length; i++) {
			rowText[i] = "";
		}
		
		setFontType(fontType);
		this.fontType = fontType;
		this.mode = mode;
		this.allowSpecialKey = allowSpecialKey;
		this.useShortText = useShortText;
		
		// New arrays are all zero, so no item starts flagged.
		itemFlags = new byte[this.items.length];
		rowFlags = new byte[this.items.length + 2];
		
		// Must follow the assignments to mode, itemHeight, itemGap and visibleCount, which load
		// reads in mode 2; the mode 2 positions below need the highlightHeight it sets.
		load();
		
		switch(mode) {
			case 2: {
					// Mode 2 spans visibleCount - 1 normal rows plus one row of highlightHeight,
					// centred on centerY; upperRowY lies exactly one stride above firstRowY
					// because (visibleCount + 1) exceeds (visibleCount - 1) by two strides before
					// halving.
					this.firstRowY = centerY - ((visibleCount - 1) * (this.itemHeight + this.itemGap) + (highlightHeight + this.itemGap))/2;
					this.upperRowY = centerY - ((visibleCount + 1) * (this.itemHeight + this.itemGap) + (highlightHeight + this.itemGap))/2;
					this.topArrowY = centerY - ((visibleCount - 1) * (this.itemHeight + this.itemGap) + (highlightHeight + this.itemGap))/2;
					this.bottomArrowY = centerY + ((visibleCount - 1) * (this.itemHeight + this.itemGap) + (highlightHeight + this.itemGap))/2;
					this.listY = centerY - ((visibleCount + 1) * (this.itemHeight + this.itemGap) + highlightHeight)/2;
				}
				break;
			case 0: 
			case 1: 
			default: {
					// For modes 0 and 1, (visibleCount + 2) strides halved puts upperRowY and
					// listY one stride above the first visible row, where rowText[0] starts.
					this.firstRowY = centerY - visibleCount * (this.itemHeight + this.itemGap) / 2;
					this.upperRowY = centerY - (visibleCount + 2) * (this.itemHeight + this.itemGap) / 2;
					this.topArrowY = centerY - visibleCount * (this.itemHeight + this.itemGap) / 2;
					this.bottomArrowY = centerY + visibleCount * (this.itemHeight + this.itemGap) / 2;
					this.listY = centerY - (visibleCount + 2) * (this.itemHeight + this.itemGap) / 2;
				}
		}
		
		// Fills rowText so the first paint has labels.
		refreshRows();
	}
	
	/**
	 * Drops the item list and all scroll state; itemFlags, rowFlags and rowText stay as they are
	 * until layoutMenu replaces them.
	 */
	public void reset() {
		
		this.selected = 0;
		this.itemCount = 0;
		this.tick = 0;
		this.frameCounter = 0;
		this.queuedSteps = 0;
		this.items = null;
		this.finished = false;
		this.scrollOffset = 0;
		this.scrollShift = 0;
		clearFlag((byte) 32);
		clearFlag((byte) 8);
		clearFlag((byte) 16);
		clearFlags();
		useShortText = false;
		needsRefresh = true;
		resetFlag = 0;
		
		// Asks the VM to collect the released item arrays.
		System.gc();
	}
	
	/**
	 * Runs once per frame: it advances both counters and moves the scroll animation only while
	 * flag 32 is set.
	 */
	public void update() {
		
		this.tick++;
		frameCounter++;
		
		if (hasFlag((byte) 32)) {
			
			// behaviour while the up key scrolls the list
			if (hasFlag((byte) 8)) {
				
				// With a stride of 14, offsets go 5, 10, 15, so the third update reaches the
				// threshold and finishes the step.
				scrollOffset = scrollOffset + 5;
				if (mode == 2) {
					this.scrollShift = this.scrollShift + this.highlightShift;
				}
				
				if (scrollOffset >= this.scrollThreshold) {
				
					// scrolling down here 
					queuedSteps--;
					if (queuedSteps < 0) {
						queuedSteps = 0;
					}
					
					// While steps remain the flags stay set, and the next update starts the next
					// row at offset 0.
					if (queuedSteps == 0) {
						clearFlag((byte) 32);
						clearFlag((byte) 8);
					}
					
					scrollOffset = 0;
					this.scrollShift = 0;
					this.scrollThreshold = this.itemStride;
					
					selected--;
					if (selected < 0) {
						selected = (byte) (itemCount - 1);
					}
					
					// skip disabled items
					if (itemFlags[selected] == 1) {
						// Lands on a flagged item, so one more step is requested:
						// handleScrollingKey queues it if the scroll is still running, or starts a
						// new one if the flags were just cleared.
						handleKey(-1);
					}
					
					refreshRows();
				}
			}
			
			// behaviour while the down key scrolls the list
			if (hasFlag((byte) 16)) {
				
				// Mirror of the flag 8 branch: the offset goes negative and selected moves
				// forward, wrapping from the last item to 0.
				scrollOffset = scrollOffset - 5;
				if (mode == 2) {
					this.scrollShift = this.scrollShift - this.highlightShift;
				}
				if (scrollOffset <= -this.scrollThreshold) {
					
					// scrolling up here
					queuedSteps--;
					if (queuedSteps < 0) {
						queuedSteps = 0;
					}
					
					if (queuedSteps == 0) {
						clearFlag((byte) 32);
						clearFlag((byte) 16);
					}
					
					scrollOffset = 0;
					this.scrollShift = 0;
					this.scrollThreshold = this.itemStride;
					
					selected++;
					if (selected >= itemCount) {
						selected = 0;
					}
					
					// skip disabled items
					if (itemFlags[selected] == 1) {
						// Same stepping over flagged items as above, in the forward direction.
						handleKey(-2);
					}
					
					refreshRows();
				}
			}
		}
	}
	
	/**
	 * Fills the visible rows around the focus row from the item list.
	 */
	public void refreshRows() {
		// The focus row and the rows below it take selected, selected + 1 and so on modulo the
		// item count, and the rows above count backwards; with 10 items, selected 0 and focusRow
		// 3, rows 0 to 2 get items 7, 8 and 9, row 3 gets item 0 and rows 4 to 6 get items 1 to 3.
		int count = 0;
		int rowID = 0;
		
		// pick new items from the menu list
		for (int i = this.focusRow; i < this.rowText.length; i++) {
			
			String[] textList = null;
			if (this.useShortText) {
				// With shortened labels the focus row keeps the full text, which drawScrolling
				// scrolls, and every other row uses the cut text.
				if (this.focusRow == i) {
					textList = this.items;
				} else {
					textList = this.shortRowText;
				}
			} else {
				textList = this.items;
			}
			this.rowText[i] = textList[(this.selected + count) % textList.length];
			if (this.itemFlags[(this.selected + count) % textList.length] == 1) {
				this.rowFlags[i] = 1;
			} else {
				this.rowFlags[i] = 0;
			}
			count++;
		}
		count = 0;
		
		for (int i = this.focusRow - 1; i >= 0; i--) {
			String[] textList = null;
			if (this.useShortText) {
				textList = this.shortRowText;
			} else {
				textList = this.items;
			}
			// wrap around to the end of the list
			rowID = this.selected - 1 - count;
			// Adding the length once is enough because fewer rows lie above the focus row than
			// there are items.
			if (rowID < 0) {
				rowID = rowID + textList.length;
			}
			this.rowText[i] = textList[rowID];
			if (this.itemFlags[rowID] == 1) {
				this.rowFlags[i] = 1;
			} else {
				this.rowFlags[i] = 0;
			}
			count++;
		}
	}
	
	public void paint(Graphics g)
	{
		
		// Done on the first paint after construction or reset, before rowText is read.
		if (needsRefresh) {
			refreshRows();
			needsRefresh = false;
		}
		
		// work out whether to show static or used scrolled items from here
		this.painter.setDrawColor(g, 16777215);
		// The clip keeps rows sliding in from the extra rows above and below out of sight.
		this.painter.setClipRect(g, 0, this.startY, this.screenWidth, this.viewHeight);
		// Mode 1 fills a box behind each of the visibleCount + 2 rows, moving with scrollOffset;
		// mode 2 draws one selection bar; mode 0 leaves the loop and draws no backgrounds.
		for (int i = 0; i < visibleCount + 2; i++) {
			if (mode == 1) {
				this.painter.fillBox(g, centerX - this.itemWidth/2, this.listY + i * (this.itemHeight + this.itemGap) + this.scrollOffset, this.itemWidth, this.itemHeight);
			} else {
				if (mode == 2) {
					if (this.itemCount <= this.visibleCount) {
						// In the static layout listY sits about one row above the first item, so
						// bar row selected + 1 lines up with item selected.
						if (i == selected + 1) {
							this.drawSelectionBar(g, centerX, this.listY + i * (this.itemHeight + this.itemGap) + this.scrollOffset, this.screenWidth);
						}
					} else {
						// While a scroll is running the bar is hidden; it comes back at the focus
						// row when the scroll ends.
						if (i == this.focusRow && !this.hasFlag((byte) 32))  {
							this.drawSelectionBar(g, centerX, this.listY + i * (this.itemHeight + this.itemGap) + this.scrollOffset, this.screenWidth);
						}
					}
				} else {
					break;
				}
			}
		}
		this.painter.setDrawColor(g, 4348185);
		if (this.itemCount <= this.visibleCount) {
			paintStatic(g);
		} else {
			paintScrolling(g);
		}
		// Restores the full-screen clip so the arrows outside the view can be drawn.
		this.painter.setClipRect(g, 0, 0, this.screenWidth, this.screenHeight);
		
		// draw arrows here if required
		if (this.itemCount > this.visibleCount) {
			this.paintArrows(g);
		}
	}
	
	/**
	 * Paints the text for the static items
	 */
	public void paintStatic(Graphics g) {
		// Row i always shows items[i], because every item fits and nothing scrolls.
		boolean visible = true;
		int height = 0;
		int colour = 4348185;
		int offset = 0;
		
		try {
			for (int i = 0; i < this.visibleCount; i++) {
				boolean hasFocus = false;
				String name = this.items[i];
				visible = true;
				height = this.itemHeight;
				colour = 4348185;
				offset = 0;
				
				// check to see if focus
				if (i == this.selected) {
					// The selected item is left undrawn on every tenth tick, which makes it blink.
					if (tick % 10 == 0) {
						visible = false;
					}
					colour = 16777215;
					hasFocus = true;
					offset = 0;
					if (this.mode == 2) {
						height = this.highlightHeight;
					}
				} else {
					if (i > this.selected) {
						if (this.mode == 2) {
							// In mode 2 the items below the selection move down by the extra
							// height of the taller highlighted row.
							offset = this.highlightHeight - this.itemHeight;
						}
					}
				}
				
				if (this.itemFlags[i] == 1) {
					// The flagged colour takes precedence over the focus colour.
					colour = 9868950;
				}
				
				if (visible) {
					
					// short text case here
					if (this.useShortText && hasFocus) {
						int yPadding = height/2 - this.font.getCharHeight(this.fontType)/2;
						
						this.painter.setDrawColor(g, colour);
						// The focused full label is drawn with a horizontal scroll driven by
						// frameCounter, across the screen width in mode 2 or the item width
						// otherwise; the view clip is set again afterwards.
						this.font.drawScrolling(g, name, this.centerX - ((this.mode == 2) ? this.screenWidth/2 : this.itemWidth/2), this.firstRowY + i * (this.itemHeight + this.itemGap) + offset + yPadding, (this.mode == 2) ? this.screenWidth : this.itemWidth, Graphics.HCENTER, this.fontType, this.frameCounter * 2, (this.mode == 2) ? this.screenWidth/4 : this.itemWidth/4, 10);
						this.painter.setClipRect(g, 0, this.startY, this.screenWidth, this.viewHeight);
					} else {
						// plain centred text
						if (this.useShortText) {
							// Rows without focus show the shortened label.
							name = this.shortRowText[i];
						}
						
						this.painter.setDrawColor(g, colour);
						this.font.drawCentered(g, name, this.centerX - this.itemWidth/2, this.firstRowY + i * (this.itemHeight + this.itemGap) + offset, this.itemWidth, height, Graphics.HCENTER, this.fontType);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Draws every rowText row, including the two outside the view, from upperRowY one stride apart
	 * and moved by scrollOffset; any exception is logged and ends the drawing of the remaining
	 * rows.
	 */
	public void paintScrolling(Graphics g) {
		
		// actually print out the text here
		int yPadding = 0;
		String name = "";
		boolean visible = true;
		int height = 0;
		int colour = 4348185;
		boolean hasFocus = false;
		int offset = 0;
		int shift = 0;
		int id = 0;
		int originRow = 0;
		try {
			for (int i = 0; i < this.rowText.length; i++) {
				hasFocus = false;
				name = this.rowText[i];
				visible = true;
				height = this.itemHeight;
				colour = 4348185;
				offset = 0;
				shift = this.scrollShift;
				
				// check to see if focus
				if (i == this.focusRow) {
					
					// tick effect if enabled
					if (tick % 10 == 0) {
						// The blink and the focus colour apply only when no scroll is running, so
						// the moving row looks like the others.
						if (!hasFlag((byte) 32)) {
							visible = false;
						}
					}
					if (!hasFlag((byte) 32)) {
						colour = 16777215;
					} else {
						colour = 4348185;
					}
					hasFocus = true;
					if (this.mode == 2) {
						height = this.highlightHeight;
					}
				} else {
					if (i > this.focusRow) {
						if (this.mode == 2) {
							offset = this.highlightHeight - this.itemHeight;
						}
					}
				}
				
				// setting shift to 0 whenever there is a non adjacent row
				if (this.hasFlag((byte) 8)) {
					// scrollShift is applied only to the pair of rows the bar moves between: rows
					// focusRow - 1 and focusRow for flag 8, focusRow and focusRow + 1 for flag 16.
					if ((i > this.focusRow) || (i < this.focusRow-1)) {
						shift = 0;
					}
				} else {
					if (this.hasFlag((byte) 16)) {
						if ((i < this.focusRow) || (i > this.focusRow+1)) {
							shift = 0;
						}
					}
				}
				
				if (this.rowFlags[i] == 1) {
					colour = 9868950;
				}
				
				if (visible == true) {
					
					// short text case here
					if (this.useShortText && hasFocus) {
						yPadding = height/2 - this.font.getCharHeight(this.fontType)/2;
						
						this.painter.setDrawColor(g, colour);
						this.font.drawScrolling(g, name, this.centerX - ((this.mode == 2) ? this.screenWidth/2 : this.itemWidth/2), this.upperRowY + (i - originRow) * (this.itemHeight + this.itemGap) + this.scrollOffset + shift + offset + yPadding, (this.mode == 2) ? this.screenWidth : this.itemWidth, Graphics.HCENTER, this.fontType, this.frameCounter * 2, (this.mode == 2) ? this.screenWidth/4 : this.itemWidth/4, 10);
						this.painter.setClipRect(g, 0, this.startY, this.screenWidth, this.viewHeight);
					} else {
						// plain centred text
						this.painter.setDrawColor(g, colour);
						this.font.drawCentered(g, name, this.centerX - this.itemWidth/2, this.upperRowY + (i - originRow) * (this.itemHeight + this.itemGap) + this.scrollOffset + shift + offset, this.itemWidth, height, Graphics.HCENTER, this.fontType);
					}
				}
			}
		} catch (Exception e) {
			GameScreen.debugLog("Text ID: " + id + e.toString());
		}
	}
	
	/**
	 * Each arrow is drawn in one colour while the list scrolls in its direction and in another
	 * colour otherwise; the top arrow is placed its own size above the view and the bottom arrow
	 * starts at the view's lower edge.
	 */
	public void paintArrows(Graphics g)
	{	
		int arrowPadding = 0;
		if (this.hasFlag((byte) 8)) {
			Painter.drawArrow(g, this.centerX - 3, this.topArrowY - arrowPadding - this.arrowSize, 0, this.arrowSize, 16777215);
		} else {
			Painter.drawArrow(g, this.centerX - 3, this.topArrowY - arrowPadding - this.arrowSize, 0, this.arrowSize, 11184810);
		}
		if (this.hasFlag((byte) 16)) {
			Painter.drawArrow(g, this.centerX - 3, this.bottomArrowY + arrowPadding, 1, this.arrowSize, 16777215);
		} else {
			Painter.drawArrow(g, this.centerX - 3, this.bottomArrowY + arrowPadding, 1, this.arrowSize, 11184810);
		}
	}
	
	/**
	 * Only mode 2 uses images; the other modes just mark imageState as loaded.
	 */
	public void load()
	{
		if (this.mode == 2) {
			
			if (lineHorizontalImage == null || imageState != 0) {
				lineHorizontalImage = Painter.loadImage("/img/line_horizontal_6x6_bold.png");
			}
			if (lineVerticalImage == null || imageState != 0) {
				lineVerticalImage = Painter.loadImage("/img/line_vertical_6x6_normal.png");
			}
			
			if (lineVerticalImage != null) {
				
				// The bar height comes from the image width, raised to itemHeight when smaller.
				this.highlightHeight = lineHorizontalImage.getWidth();
				if (this.highlightHeight < this.itemHeight) {
					this.highlightHeight = this.itemHeight; 
				}
				
				// resize the view to the highlight height
				this.startY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap))/2;
				this.viewHeight = (this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap);
				
				// per-step shift that spreads the taller highlight over the scroll
				if (this.highlightHeight > this.itemHeight) {
					// Offsets move 5 pixels per update, so the extra height is divided by 5 and
					// then halved: highlightHeight 30 and itemHeight 14 give 16 / 5 = 3, then 1
					// pixel per update.
					this.highlightShift = (byte) ((this.highlightHeight - this.itemHeight) / 5 / 2);
				} else {
					this.highlightShift = 0;
				}
				
				// reset the scroll threshold
				this.scrollThreshold = this.itemStride;
			}
		}
		imageState = 0;
	}
	
	/**
	 * Moves the selection at once, with no animation.
	 */
	public void handleStaticKey(int key) {
		
		byte oldSlot = 0;
		// check keys and disable repeat if fully required
		if ((key == -1) || 
			(key == Canvas.KEY_NUM2)) {
				
			this.frameCounter = 0;
			oldSlot = this.selected;
			this.selected--;
			
			if (this.selected < 0) {
				this.selected = (byte) (this.itemCount - 1);
			}
			// Steps on past flagged items; with 4 items, selected 0 and item 3 flagged, the
			// selection goes 0 to 3 to 2. Meeting the start slot ends the search, so a list with
			// every other item flagged cannot loop forever.
			while (this.itemFlags[this.selected] == 1) {
				this.selected--;
				
				if (this.selected < 0) {
					this.selected = (byte) (this.itemCount - 1);
				}
				// don't loop forever in this potential case
				if (this.selected == oldSlot) {
					break;
				}
			}
			this.sendFeedback(8, 4);
			refreshRows();
		} else {
			if ((key == -2) || 
				(key == Canvas.KEY_NUM8)) {
				
				this.frameCounter = 0;
				oldSlot = this.selected;
				this.selected++;
				
				if (this.selected >= this.itemCount) {
					this.selected = 0;
				}
				
				while (this.itemFlags[this.selected] == 1) {
					this.selected++;	
					
					if (this.selected >= this.itemCount) {
						this.selected = 0;
					}
					// don't loop forever here in this very unlikely case
					if (this.selected == oldSlot) {
						break;
					}
				}
				this.sendFeedback(8, 4);
				refreshRows();
			} else {
				if ((key == -5 || 
						(key == KeyCodes.SOFT_LEFT && allowSpecialKey) || 
						(key == Canvas.KEY_NUM5))) {
					this.sendFeedback(6, 1);
					// Any of the confirm keys ends the menu; keys not handled here are ignored.
					finished = true;
				}
			}
		}
	}
	
	public void handleScrollingKey(int key) {
		
		if ((key == -1) || 
			(key == Canvas.KEY_NUM2)) {
		
			// check keys and disable repeat if fully required
			if (this.hasFlag((byte) 32) == false) {
				this.frameCounter = 0;
				setFlag((byte) 32);
				setFlag((byte) 8);
				this.scrollOffset = 0;
				this.scrollShift = 0;
				this.queuedSteps++;
				
			} else {
				if (this.queuedSteps + 1 < 5) {
					this.queuedSteps++;
				}
				if (this.hasFlag((byte) 16)) {
					this.queuedSteps = 0;
				}
			}
			this.sendFeedback(8, 4);
			refreshRows();
		
		} else {
			if ((key == -2) || 
				(key == Canvas.KEY_NUM8)) {
				
				// check keys and disable repeat if fully required
				if (this.hasFlag((byte) 32) == false) {
					this.frameCounter = 0;
					setFlag((byte) 32);
					setFlag((byte) 16);
					this.scrollOffset = 0;
					this.scrollShift = 0;
					this.queuedSteps++;
					
				} else {		
					if (this.queuedSteps + 1  < 5) {
							this.queuedSteps++;
					}
					if (this.hasFlag((byte) 8)) {
						this.queuedSteps = 0;
					}
				}
				this.sendFeedback(8, 4);
				refreshRows();
				
			} else {
				if ((key == -5 || 
					(key == KeyCodes.SOFT_LEFT && this.allowSpecialKey) || 
					(key == KeyCodes.SOFT_LEFT && this.allowSpecialKey) || 
					(key == Canvas.KEY_NUM5))) {
					
					// Confirm is ignored while a scroll is running, so the choice always matches a
					// settled selection.
					if (!this.hasFlag((byte) 32)) {
						this.sendFeedback(6, 1);
						finished = true;
					}
				}
			}
		}					
	}
	
	/**
	 * Also called from update to step past flagged items.
	 */
	public void handleKey(int key) {
		if (this.itemCount <= this.visibleCount) {
			handleStaticKey(key);
		} else {
			handleScrollingKey(key);
		}
	}
	
	public void enableFeedback() {
		feedbackEnabled = true;
	}
	
	/**
	 * Does nothing unless feedback is enabled, a SoundControl is set and the sound number is not
	 * negative. Style bit 1 stops the sound first; bit 4 plays or queues it, and otherwise it is
	 * only queued; (6, 1) therefore stops and then queues sound 6.
	 */
	private void sendFeedback(int sound, int style) 
	{
		if (!feedbackEnabled || feedback == null || sound < 0) return;
		
		if (feedbackEnabled) {
			if ((style & 1) != 0) feedback.stopSound((byte) sound);
			if ((style & 4) != 0) 
				feedback.playOrQueue((byte) sound);
			else
				feedback.enqueue((byte) sound);
		}
	}
	
	/**
	 * Fills a box of highlightHeight centred on x and tiles the horizontal image along its top and
	 * bottom edges. Each tile is placed image width minus image height further on, so tiles
	 * overlap; a 24x6 image gives a spacing of 18, and a width of 240 needs 240 / 18 + 1 = 14
	 * tiles.
	 */
	public void drawSelectionBar(Graphics g, int x, int y, int width) {
		
		this.painter.setDrawColor(g, 1907997);
		this.painter.fillBox(g, x - width/2, y, width, this.highlightHeight);
		int space = this.lineHorizontalImage.getWidth() - this.lineHorizontalImage.getHeight();
		int count = width / space + 1;
		for (int i = 0; i < count; i++) {
			this.painter.drawImageAt(g, lineHorizontalImage, x - width/2 + i*space, y, Graphics.TOP | Graphics.LEFT);
			this.painter.drawImageAt(g, lineHorizontalImage, x - width/2 + i*space, y + this.highlightHeight - this.lineHorizontalImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void setItem(String item, int index) {
		// itemFlags has one entry per item, so this bound rejects any index outside the list.
		if (index >= 0 && index < this.itemFlags.length) {
			this.items[index] = item;
			if (this.useShortText) {
				// special case here for scrolling listbox
				int maxWidth = GameScreen.screenWidth; // default 
				if (mode == 1) {
					maxWidth = itemWidth;
				}
				// Cuts the label with the same rule as layoutMenu.
				for (int f = 0; f < this.items[index].length(); f++) {
					if (font.measureWidth(this.items[index].substring(0, f+1), fontType) >= maxWidth) {
						this.shortRowText[index] = this.items[index].substring(0, f-3) + "...";
						break;
					} else {
						this.shortRowText[index] = this.items[index].substring(0, f+1);
					}
				}
			}
			refreshRows();
		}
	}
	
	/**
	 * Moves the whole menu vertically; the mode 2 startY computed here is replaced in the default
	 * branch, and viewHeight stays as it was since it does not depend on the centre.
	 */
	public void setCenterY(int y) {
		this.centerY = y;
		this.startY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap))/2;
		
		switch(this.mode) {
			case 2: {
					this.firstRowY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap))/2;
					this.upperRowY = this.centerY - ((this.visibleCount + 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap))/2;
					this.topArrowY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap))/2;
					this.bottomArrowY = this.centerY + ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap))/2;
					this.listY = this.centerY - ((this.visibleCount + 1) * (this.itemHeight + this.itemGap) + this.highlightHeight)/2;
				}
				break;
			case 0: 
			case 1: 
			default: {
					this.firstRowY = centerY - this.visibleCount * (this.itemHeight + this.itemGap) / 2;
					this.upperRowY = this.centerY - (this.visibleCount + 2) * (this.itemHeight + this.itemGap) / 2;
					this.topArrowY = this.centerY - this.visibleCount * (this.itemHeight + this.itemGap) / 2;
					this.bottomArrowY = this.centerY + this.visibleCount * (this.itemHeight + this.itemGap) / 2;
					this.listY = this.centerY - (this.visibleCount + 2) * (this.itemHeight + this.itemGap) / 2;
					this.startY = this.centerY - this.visibleCount * (this.itemHeight + this.itemGap) / 2;
				}
		}
	}
	
	/**
	 * Height of the view plus both arrows when the list scrolls: visibleCount 5, stride 14 and
	 * more than 5 items in mode 0 give 70 + 12 = 82.
	 */
	public int totalHeight() {
		int arrowsHeight = 0;
		if (this.itemCount <= this.visibleCount) {
			arrowsHeight = 0;
		} else {
			arrowsHeight = this.arrowSize + this.arrowSize;
		}
		if (this.mode == 2) {
			return (this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.highlightHeight + this.itemGap) + arrowsHeight;
		} else {
			return this.visibleCount * (this.itemHeight + this.itemGap) + arrowsHeight;
		}
	}
}
