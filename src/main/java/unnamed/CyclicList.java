/*
 * Holds a wrap-around selection list and draws it centred on a point with MIDP Graphics, scrolling
 * through more items than fit on screen. setItems must run before painting or key handling,
 * because it allocates the row, flag and shortened-text arrays and computes every row and arrow
 * position from the centre, row size and layout style. Key handling moves the shared selected
 * index past disabled entries, and fillRows then maps it onto the visible row slots. tick advances
 * the blink and scroll counters and times out the arrow highlights. paintList draws a static list
 * when every item fits and the scrolling row slots with arrows otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CyclicList extends UiComponent
{
	private int centerX = 0;
	private int centerY = 0;
	
	private byte visibleCount = 0;
	
	private int itemWidth = 0;
	private int itemHeight = 0;
	/**
	 * Height of the highlighted row in layout style 2, and of the selector bar that paintSelector
	 * draws.
	 */
	private int selectedHeight = 26;
	private int spacing = 0;
	
	/**
	 * Index into rowTexts of the slot that shows the selected item, roughly the middle one.
	 */
	private byte focusRow = 0;
	
	/**
	 * Top and height of the clip rectangle that the rows are painted inside.
	 */
	private int boxY = 0;
	private int boxHeight = 0;
	
	/**
	 * Texts for the visibleCount + 2 row slots; the extra slot above and below lets partly clipped
	 * neighbour rows appear at the box edges.
	 */
	private String[] rowTexts = null;
	/**
	 * Per-item texts cut to fit the width with "..." appended, filled only when truncation is on.
	 */
	private String[] shortTexts = null;
		
	private byte layoutStyle = 0;
	  	 
	private byte[] disabled = null;
	/**
	 * Per-slot copy of the disabled flag, kept in step with rowTexts so disabled rows paint grey.
	 */
	private byte[] rowFlags = null;
	
	private byte animState = -1;
	   	
	private boolean cancelable = false;
	private boolean truncate = false;
	
	private int pressTicks = 0;
	private byte keyRepeatLimit = 17;
	
	/**
	 * Arrow size; the up arrow is drawn this far above upArrowY so it sits outside the box.
	 */
	private byte arrowHeight = 9;
	private byte repeatCounter = 0;
	
	private int firstRowY = 0;
	private int upperRowY = 0;
	private int upArrowY = 0;
	private int downArrowY = 0;
	private int listTopY = 0;
	
	/**
	 * Set by reset so the next paintList rebuilds the row slots before drawing.
	 */
	private boolean needsLayout = true;
	
	public CyclicList()
	{
	}
	
	public CyclicList( ComponentOwner owner, int posX, int posY, Painter  painter)
	{
		super( owner, posX, posY, painter );
		// Starts from the base component state and font 0 until setItems supplies a real font.
		resetState();
		setFont( 0 );
	}	
	
	/**
	 * A visible count larger than the list is reduced to the item count, so a short list never
	 * scrolls. Style 0 and 2 row height comes from the font plus 2 pixels, and style 1 uses
	 * iHeight. Worked layout: visible 3, row height 14, spacing 2 and centerY 100 in style 0 give
	 * firstRowY 76, upperRowY 60 and arrows at 76 and 124.
	 */
	public void setItems( String[] itemList, int ox, int oy, int visible, int iWidth, int iHeight, int iSpacing, int iFont, byte iLayoutStyle, boolean isCancelable, boolean shortenText )
	{
		reset();
		
		if( itemList.length <= visible ){
			visible = itemList.length;
		}
		
		itemCount = (byte)itemList.length;
		
		items = itemList;
		
		if( shortenText )
		{
			int width = GameCanvas.screenWidth; 
	
			// Style 1 rows are drawn as boxes of iWidth, so text is cut to that width; the other
			// styles use the full screen width.
			if( iLayoutStyle == 1 ){
				width = iWidth;
			}
		
			shortTexts = new String[items.length];
			
			for( int i = 0; i < shortTexts.length; i++ )
			{
				// Grows a prefix one character at a time; at the first prefix that reaches the
				// width, the text is cut three characters earlier and "..." is added. Text that
				// never reaches the width is kept whole.
				for( int t = 0; t < items[i].length(); t++ )
				{
					String tempItem = items[i].substring(0, t + 1);
					
					if( TextUtil.stringWidth(tempItem, iFont) >= width ){
						shortTexts[i] = items[i].substring(0, t - 3) + "...";	break;
					}	
					else{
						shortTexts[i] = items[i].substring(0, t + 1);												
					}
				}	
			}
		}
  		
		centerX = ox;
		centerY = oy;
		
		visibleCount = (byte)visible;
		
		itemWidth = iWidth;
		
    	if( iLayoutStyle == 0 ){
    		itemHeight = TextUtil.fontHeight( iFont ) + 2;	
    	}
    	else if( iLayoutStyle == 1 ){
    		itemHeight = iHeight;	
    	}
    	else  if( iLayoutStyle == 2 ){
    		itemHeight = TextUtil.fontHeight( iFont ) + 2;	
    	}
		
		spacing = iSpacing;
		
		// Picks the middle slot of the visibleCount + 2 slots, for example slot 2 of 5 when 3 rows
		// are visible, or slot 3 of 6 when 4 are visible.
		focusRow = (byte)( ( visibleCount + 2 ) / 2 );
		
		boxY = ( centerY - ( (visibleCount * (itemHeight + spacing)) / 2  ) );
		boxHeight = visibleCount * (itemHeight + spacing);
		
		rowTexts = new String[visibleCount + 2];
		
		for( int r = 0; r < rowTexts.length; r++ )		
		{
			rowTexts[ r ] = "";
		}
		
		setFont( iFont );
		font = iFont;
		
		layoutStyle = iLayoutStyle;
		
		cancelable = isCancelable;
		
		truncate = shortenText;
		
		disabled = new byte[items.length];
		rowFlags = new byte[items.length + 2];
				
		// Replaces the box values above for style 2, where one row is selectedHeight tall instead
		// of itemHeight.
		adjustBox();
		
		switch( layoutStyle )
		{
			case 2 :

				// In style 2 the height is (visibleCount - 1) normal rows plus one selected row.
				// With visible 3, step 16, selected row 28 and centerY 100, firstRowY is 100 -
				// 60/2 = 70 and upperRowY is 100 - 92/2 = 54.
				firstRowY = centerY - ( ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing) ) / 2;	
				upperRowY = ( centerY - ( ( (visibleCount + 1) * (itemHeight + spacing))  + (selectedHeight + spacing) ) / 2 );
				
				upArrowY = centerY - ( ( ( visibleCount - 1 ) * (itemHeight + spacing)) + (selectedHeight + spacing) ) / 2;
				downArrowY = centerY + ( ( ( visibleCount - 1 ) * (itemHeight + spacing)) + (selectedHeight + spacing) ) / 2;

				listTopY = centerY - ( ( (visibleCount + 1) * (itemHeight + spacing) ) + selectedHeight) / 2;
			break;

			case 0 :
			case 1 :
			default :
				firstRowY = centerY - ( ( visibleCount * (itemHeight + spacing) ) / 2  );	
				upperRowY = ( centerY - ( (visibleCount + 2) * (itemHeight + spacing) ) / 2  );	
				
				upArrowY = centerY - ( ( visibleCount * (itemHeight + spacing) ) / 2 );
				downArrowY = centerY + ( ( visibleCount * (itemHeight + spacing) ) / 2 );
				
				listTopY =  centerY - ( ( ( visibleCount + 2 ) * (itemHeight + spacing) ) / 2 );
			break;
		}
		
		// Loads the row slots for the first selection straight away, so a paint or key event that
		// follows sees filled rows.
		fillRows();
	}
	
	public void reset()
	{
		selected = 0;
		itemCount = 0;
		frameCounter = 0;
		
		pressTicks = 0;
		
		items = null;
		
		confirmed = false;
		// clear the inactive (32) and up/down arrow highlight (8, 16) flags
		clearFlag( (byte)32 );
		clearFlag( (byte)8 );
		clearFlag( (byte)16 );
		
		resetState();
		
		truncate = false;
		
		needsLayout = true;
		
		// Asks the VM to collect the item arrays that were just dropped.
		System.gc();
	}
	
	/**
	 * frameCounter drives the blink of the selected row, and pressTicks drives the scroll offset
	 * of long selected text.
	 */
	public void tick()
	{
		frameCounter++;		
		pressTicks++;
		
		// A raised arrow highlight stays on for four ticks after a press: the first tick sets the
		// counter to 3, and the next three count it down to 0 and clear the flag.
		if( hasFlag( (byte)8 ) )
		{		
			if( repeatCounter == 0 ){
				repeatCounter = 3;
			}
			else
			{
				repeatCounter--;
				
				if( repeatCounter == 0 )
					clearFlag( (byte)8 );
			}
		}
		else if( hasFlag( (byte)16 ) )
		{
			if( repeatCounter == 0 ){
				repeatCounter = 3;
			}
			else{
				repeatCounter--;
			
				if( repeatCounter == 0 )
					clearFlag( (byte)16 );
			}
		}
	}
	
	/**
	 * The slots from focusRow downward show selected, selected + 1 and so on, taken modulo the
	 * list length. The slots above show selected - 1, selected - 2 and so on. Example with 5
	 * items, selected 0 and 5 slots: slots 0 to 4 show items 3, 4, 0, 1, 2.
	 */
	public void fillRows()
	{		
		for( int i = focusRow, r = 0; i < rowTexts.length; i++, r++ )
		{
			String itemsToShow[] = items;
			
			// When truncating, only the focus slot keeps the full text, because paintRows scrolls
			// the selected text instead of cutting it.
			if( truncate && focusRow == i )
				itemsToShow = items;
			else if( truncate )
				itemsToShow = shortTexts;
	
			rowTexts[i] = itemsToShow[(selected + r) % itemsToShow.length];
			
			if( disabled[(selected + r) % itemsToShow.length] == 1 ){
				rowFlags[i] = 1;
			}
			else{
				rowFlags[i] = 0;
			}
		}
		
		for( int i = focusRow - 1, r = 0; i >= 0; i--, r++ )
		{
			String itemsToShow[] = items;
		
			if( truncate )
				itemsToShow = shortTexts;
			
			int index = selected - 1 - r;	
			// Wraps one step past the start of the list back to its end; item -1 becomes the last
			// item.
			if( index < 0 )
				index += itemsToShow.length;
			
			rowTexts[i] = itemsToShow[index];	
	
			if( disabled[index] == 1 ){
				rowFlags[i] = 1;
			}
			else{
				rowFlags[i] = 0;
			}
		}
	}
	
	public void paintList( Graphics g )
	{
		// Rebuilds the slots only after a reset; key handlers call fillRows themselves.
		if( needsLayout ){
			fillRows();
			needsLayout = false;
		}

		painter.setColor( g, 0xFFFFFF );		
		// Clips all row drawing to the box so the extra slots above and below are cut at its
		// edges.
		painter.setClip( g, 0, boxY, viewWidth, boxHeight );

		for( int i = 0; i < ( visibleCount + 2 ); i++ )
		{
			
			switch( layoutStyle )
			{
				case 0 :
				break;
				
				case 1 :
					// Style 1 paints a filled box behind each of the visibleCount + 2 slots.
					painter.fillRect( g, centerX - ( itemWidth / 2 ), listTopY + ( i * (itemHeight + spacing) ), itemWidth, itemHeight );				
				break;
				
				case 2 :
					// When the list does not scroll, the selector follows the selected item; the +
					// 1 skips the spare slot at the top of listTopY.
					if( itemCount <= visibleCount )
					{
						if( i == selected + 1 ){
							paintSelector( g, centerX, listTopY + ( i *  (itemHeight + spacing) ), viewWidth );
						}
					}
					else
					{
						// A scrolling list keeps the selector fixed on the focus slot, and hides
						// it while flag 32 marks the list inactive.
						if( ( i == focusRow ) && !hasFlag( (byte)32 ) ){
							paintSelector( g, centerX, listTopY + ( i *  (itemHeight + spacing) ), viewWidth );
						}
					}

				default :
				break;
				
			}
		}
		
		painter.setColor( g, 0x425919 );
		
		if( itemCount <= visibleCount ){
			paintItems( g );
		}
		else{
			paintRows( g );
		}
		
		// Restores the full-view clip, because the arrows are drawn outside the box.
		painter.setClip( g, 0, 0, viewWidth, viewHeight );
		
		if( itemCount > visibleCount ){
			paintArrows( g );
		}
	}
	
	/**
	 * Draws a list that fits without scrolling, with items in their own order from firstRowY. Each
	 * text is drawn twice: a shadow offset one pixel right and down, then the main colour on top.
	 */
	public void paintItems( Graphics g )
	{
		try
		{
			
		for( int b = 0, offSet = 0; b < visibleCount; b++ )
		{
			String itemToShow = items[b];
		
			boolean selectedItem = false;
			boolean paintOn = true;			
			
			int fontColor = 0x425919;
			int shadowFontColor = 0x730400;			
			int currentHeight = itemHeight;
				
			if( b == selected )
			{
				// the selected item blinks
				if( frameCounter % 10 == 0 ){
					// Skips drawing the selected item on every tenth frame, which makes it blink.
					paintOn = false;
				}
				
				fontColor = 0xFFFFFF;
				shadowFontColor = 0x730400;
				
				selectedItem = true;
				
				offSet = 0;
				
				if( layoutStyle == 2 )
					currentHeight = selectedHeight;
			}
			else if( b > selected )
			{
				// In style 2, items below the selected one move down by the extra height of the
				// selected row. offSet keeps that value for the rest of the loop.
				if( layoutStyle == 2 )
					offSet = selectedHeight - itemHeight;
			}
			
			if( disabled[b] == 1 ){
				// Disabled items lose both the highlight colour and the shadow colour and are
				// drawn grey.
				fontColor = shadowFontColor = 0x969696;
			}
			
			if( paintOn )
			{
				if( truncate && selectedItem )
				{
					int textY = 
						( ( currentHeight ) / 2 ) 
						- 
						(TextUtil.fontHeight( font ) / 2 )
					;  
					
					painter.setColor( g, shadowFontColor );
					// The scroll offset grows with pressTicks, so it starts again from zero each
					// time the cursor moves. Style 2 scrolls across the whole view width, and the
					// other styles across itemWidth.
					TextUtil.drawScrollingText( g, itemToShow, ( centerX -  ( ( layoutStyle == 2 ) ? viewWidth/2 : itemWidth / 2 )  ) + 1, firstRowY + (b * (itemHeight + spacing)) + offSet + 1 + textY, 0 + ( ( layoutStyle == 2 ) ? viewWidth : itemWidth ), 1, font, pressTicks * 2, ( ( layoutStyle == 2 ) ? viewWidth / 4 : itemWidth / 4 ), 10);

					painter.setColor( g, fontColor );
					TextUtil.drawScrollingText( g, itemToShow, ( centerX -  ( ( layoutStyle == 2 ) ? viewWidth/2 : itemWidth / 2 )  ), firstRowY + (b * (itemHeight + spacing)) + offSet + textY, 0 + ( ( layoutStyle == 2 ) ? viewWidth : itemWidth ), 1, font, pressTicks * 2, ( ( layoutStyle == 2 ) ? viewWidth / 4 : itemWidth / 4 ), 10);
					// Re-applies the box clip before the next item is drawn.
					painter.setClip( g, 0, boxY, viewWidth, boxHeight );
				}
				else
				{
					if( truncate )
						itemToShow = shortTexts[b];
					
					painter.setColor( g, shadowFontColor );
					TextUtil.drawText( g, itemToShow, ( centerX -  itemWidth / 2 ) + 1, firstRowY + (b * (itemHeight + spacing)) + offSet + 1, itemWidth + 1, currentHeight, 1, font );

					painter.setColor( g, fontColor );
					TextUtil.drawText( g, itemToShow, ( centerX -  itemWidth / 2 ), firstRowY + (b * (itemHeight + spacing)) + offSet, 0 + itemWidth, currentHeight, 1, font );
				}
			}
		}
		
		
		} catch(Exception err){}
		
	}

	/**
	 * Draws the row slots of a scrolling list from upperRowY, one step per slot, starting with the
	 * spare slot above the box.
	 */
	public void paintRows( Graphics g )
	{		
		int textId = 0;
		
		try
		{			
		for( int row = 0; row < rowTexts.length; row++ )
		{
			boolean selectedItem = false;
			boolean paintOn = true;
		
			int fontColor = 0x425919;
			int shadowFontColor = 0x730400;			
			int currentHeight = itemHeight;
			
			int textOffset = 0;
			
			int offSet = 0;
				
			if( row == focusRow )
			{
				// the focused row blinks while the list is active
				if( frameCounter % 10 == 0 && !hasFlag( (byte)32 ) ){
					paintOn = false;
				}
				
				if( !hasFlag( (byte)32 ) )
				{
					fontColor = 0xFFFFFF;
					shadowFontColor = 0x730400;
				}
				else
				{
					fontColor = 0x425919;
					shadowFontColor = 0x730400;					
				}	
				
				selectedItem = true;
				
				if( layoutStyle == 2 )
					currentHeight = selectedHeight;
			}
			else if( row > focusRow )
			{
				if( layoutStyle == 2 )
					offSet = selectedHeight - itemHeight;
			}
			
			if( hasFlag( (byte)8 ) || hasFlag( (byte)16 ) ){
			}
			
			// rowFlags marks slots whose item is disabled, and those slots are drawn grey.
			if( rowFlags[row] == 1 ){
				fontColor = shadowFontColor = 0x969696;
			}
			
			if( paintOn == true )
			{
				if( truncate && selectedItem )
				{
					int textY = 
						( ( currentHeight ) / 2 ) 
						- 
						(TextUtil.fontHeight( font ) / 2 )
					;  

					painter.setColor( g, shadowFontColor );
					TextUtil.drawScrollingText( g, rowTexts[row], ( centerX -  ( ( layoutStyle == 2 ) ? viewWidth/2 : itemWidth / 2 )  ) + 1, upperRowY + ((row - textOffset) * (itemHeight + spacing)) + offSet + 1 + textY , 0 + ( ( layoutStyle == 2 ) ? viewWidth : itemWidth ), 1, font, pressTicks * 2, ( ( layoutStyle == 2 ) ? viewWidth / 4 : itemWidth / 4 ), 10 );
							
					painter.setColor( g, fontColor );
					TextUtil.drawScrollingText( g, rowTexts[row], ( centerX -  ( ( layoutStyle == 2 ) ? viewWidth/2 : itemWidth / 2 )  ), upperRowY + ((row - textOffset) * (itemHeight + spacing)) + offSet + textY , 0 + ( ( layoutStyle == 2 ) ? viewWidth : itemWidth ), 1, font, pressTicks * 2, ( ( layoutStyle == 2 ) ? viewWidth / 4 : itemWidth / 4 ), 10 );
					painter.setClip( g, 0, boxY, viewWidth, boxHeight );
				}
				else
				{
					painter.setColor( g, shadowFontColor );
					TextUtil.drawText( g, rowTexts[row], ( centerX -  itemWidth / 2 ) + 1, upperRowY + ((row - textOffset) * (itemHeight + spacing)) + offSet + 1, 0 + itemWidth, currentHeight, 1, font );
					
					painter.setColor( g, fontColor );
					TextUtil.drawText( g, rowTexts[row], ( centerX -  itemWidth / 2 ), upperRowY + ((row - textOffset) * (itemHeight + spacing)) + offSet, 0 + itemWidth, currentHeight, 1, font );
				}
			}
		}
	
		}catch( Exception err ){
			
			Log.print("Text ID: " + textId + err.toString()  );			
		}

	}

	/**
	 * Each arrow is drawn in a highlight colour while its flag 8 or 16 is set by a repeat key
	 * press, and in colour 0 otherwise.
	 */
	public void paintArrows( Graphics g )
	{
		int upperArrowColor =0;
		int lowerArrowColor = 0;
				
		if( !hasFlag( (byte)8 ) )
			upperArrowColor = 0;
		else
			upperArrowColor = 0x9D541F;
			
		Painter.drawArrow( g, centerX - 4, upArrowY - arrowHeight, 0, arrowHeight, upperArrowColor );
			
		if( !hasFlag( (byte)16 ) )
			lowerArrowColor = 0;
		else
			lowerArrowColor = 0x9D541F;
			
		Painter.drawArrow( g, centerX - 4, downArrowY, 1, arrowHeight, lowerArrowColor );
	}

	public void adjustBox()
	{
		if( layoutStyle == 2 )
		{
			boxY = centerY - ( ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing) ) / 2;
			boxHeight = ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing);						
		}
		
		// Sets animState to 0 on every call, whatever the layout style.
		animState = 0;
		
	}
	
	/**
	 * Key -1 moves the selection up and -2 moves it down, wrapping at both ends. Key -5 confirms,
	 * and so does -6 when the list is cancelable. Example: 4 items, selected 0, item 3 disabled;
	 * up goes to 3, finds it disabled and stops on 2.
	 */
	public void moveCursor( int keyCode )
	{
		if( keyCode == -1 )
		{
			pressTicks = 0;
			
			byte start = (byte)selected;
			
			selected--;
		
			if( selected < 0 ){
				selected = (byte)(itemCount - 1);
			}
				
			while( disabled[ selected ] == 1 )		
			{
				selected--;
			
				if( selected < 0 ){
					selected = (byte)(itemCount - 1);
				}
			
				// Stops once the search comes back to where it started, so a list with every other
				// item disabled cannot loop forever.
				if( selected == start ){
					break;
				}
			}
				
			fillRows();
		}
		else if( keyCode == -2 )
		{
			pressTicks = 0;
			
			byte start = (byte)selected;
			
			selected++;
		
			if( selected >= itemCount ){
				selected = 0;
			}
		
			while( disabled[ selected ] == 1 )		
			{
				selected++;
			
				if( selected >= itemCount ) {
					selected = 0;
				}
			
				if( selected == start ){ 
					break;
				}
			}
					
			fillRows();
		}
		else if( keyCode == -5 || ( keyCode == -6 && cancelable ) )
		{
			confirmed = true;
				
			fillRows();
		}
	}

	
	/**
	 * Moves the cursor like moveCursor, and also lights the arrow for the pressed direction. It
	 * clears the opposite arrow and zeroes repeatCounter so that tick starts a fresh four-tick
	 * highlight.
	 */
	public void moveCursorRepeat( int keyCode )
	{
		if( keyCode == -1 )
		{
			pressTicks = 0;
			
			setFlag( (byte)8 );
			repeatCounter = 0;
			clearFlag((byte)16 );
			
			byte start = (byte)selected;
			
			selected--;
		
			if( selected < 0 ){
				selected = (byte)(itemCount - 1);
			}
				
			while( disabled[ selected ] == 1 )		
			{
				selected--;
			
				if( selected < 0 ){
					selected = (byte)(itemCount - 1);
				}
			
				if( selected == start ){
					break;
				}
			}
			
			fillRows();
		}
		else if( keyCode == -2 )
		{
			pressTicks = 0;

			setFlag( (byte)16 );
			repeatCounter = 0;
			clearFlag( (byte)8 );
			
			byte start = (byte)selected;
			
			selected++;
		
			if( selected >= itemCount ){
				selected = 0;
			}
		
			while( disabled[ selected ] == 1 )		
			{
				selected++;
			
				if( selected >= itemCount ) {
					selected = 0;
				}
			
				if( selected == start ){ 
					break;
				}
			}
					
			fillRows();
		}
		else if( keyCode == -5 || ( keyCode == -6 && cancelable ) )
		{
			confirmed = true;
				
			fillRows();
		}
	}
	
	/**
	 * A list that fits uses plain movement; a scrolling list also highlights its arrows.
	 */
	public void handleKey( int keyCode )
	{
		if( itemCount <= visibleCount ){
			moveCursor( keyCode );
		}
		else{
			moveCursorRepeat( keyCode );
		}
	}
	
	/**
	 * Draws a pale bar selectedHeight tall, edged top and bottom with 3-pixel black strips.
	 */
	public void paintSelector( Graphics g, int ox, int oy, int width )
	{ 
		
		painter.setColor( g, 0xFFD888 );
		painter.fillRect( g, ox - ( width / 2 ), oy, width, selectedHeight);
		
		painter.setColor( g, 0 );
		painter.fillRect( g, ox - ( width / 2 ), oy, width, 3 );
		painter.fillRect( g, ox - ( width / 2 ), oy + selectedHeight - 3, width, 3 );
	}

	public void setItem( String item, int i )
	{
		// disabled has one entry per item, so this check keeps i inside the items array.
		if( i < 0 || i >= disabled.length )
			return;
		
		items[i] = item;
		
		// Re-cuts only this item, using the same width rule and ellipsis cut as setItems, with the
		// stored font.
		if( truncate )
		{
			int width = GameCanvas.screenWidth; 
		
			if( layoutStyle == 1 )
				width = itemWidth;
		
			for( int t = 0; t < items[i].length(); t++ )
			{
				if( TextUtil.stringWidth(items[i].substring(0, t + 1), font) >= width )
				{
					shortTexts[i] = items[i].substring(0, t - 3) + "...";	
					break;
				}	
				else
				{
					shortTexts[i] = items[i].substring(0, t + 1);												
				}
			}				
		}
				
		fillRows();		
	}
	
	/**
	 * Moves the list vertically without changing its size, so boxHeight keeps its value and only
	 * the positions are recomputed. The default branch replaces the style 2 boxY that was set just
	 * before the switch.
	 */
	public void setCenterY( int newY )
	{
		centerY = newY;
		
		boxY = centerY - ( ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing) ) / 2;
			
		switch( layoutStyle )
		{
			case 2 :
				firstRowY = centerY - ( ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing) ) / 2;	
				upperRowY = ( centerY - ( ( (visibleCount + 1) * (itemHeight + spacing) ) + (selectedHeight + spacing)) / 2 );
				
				upArrowY = centerY - ( ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing) ) / 2;
				downArrowY = centerY + ( ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing) ) / 2;

				listTopY = centerY - ( ( (visibleCount + 1) * (itemHeight + spacing) ) + selectedHeight ) / 2;
			break;			

			case 0 :
			case 1 :
			default :
				firstRowY = centerY - ( ( visibleCount * (itemHeight + spacing) ) / 2  );	
				upperRowY = centerY - ( ( (visibleCount + 2) * (itemHeight + spacing) ) / 2  );	
				
				upArrowY = centerY - ( ( visibleCount * (itemHeight + spacing) ) / 2 );
				downArrowY = centerY + ( ( visibleCount * (itemHeight + spacing) ) / 2 );
				
				listTopY = centerY - ( ( ( visibleCount + 2 ) * (itemHeight + spacing) ) / 2 );
				boxY = centerY - ( ( visibleCount * (itemHeight + spacing) ) / 2 );
			break;
		}
	}
	
	/**
	 * Returns the same height as the clip box. Example: visible 3, step 16, selected row 28 gives
	 * 48 in styles 0 and 1 and 60 in style 2.
	 */
	public int totalHeight()
	{
		int res = 0;
		
		switch( layoutStyle )
		{
			default :
			case 0 :
			case 1 :
				res = visibleCount * (itemHeight + spacing);
			break;
			
			case 2 :
				res = ( ( visibleCount - 1 ) * (itemHeight + spacing) ) + (selectedHeight + spacing);
			break;			
		}	
		
		return res;
	}
}
