package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable content box with up to three command items below it.
 */
public abstract class ScrollableMenu
    extends App implements NavigationListener
{
    public ScrollableMenu( int id, String title )
    {
        super( id, false, title );

        this.accentColor = backgroundColor;
        // Each scroll step is one pixel less than the medium bold line height.
        this.scrollStep = UiSettings.fontMediumBold.lineHeight - 1;
        this.scrollOffset = 0;

        // create building blocks
        this.items = new ScreenItem[3];
        this.selectedIndex = -1;

        // setup dimensions
        this.contentTop = super.contentHeight+5+3;
        this.contentBottom = screenHeight-5-3;

        if ( backgroundImage == null )
        {
            // Created once and shared by all menus through a static field.
            backgroundImage = App.createTintImage( 15848681, 170 );
        }

        // Text direction and item placement follow UiSettings.textLeftToRight.
        this.leftToRight = UiSettings.textLeftToRight;
    }

    /**
     * {@inheritDoc}
     */
    public void setTitle2( String text, int flags )
    {
        super.setTitle2( text, flags );
        // The header height may change with the new title, so the content top is recomputed and
        // scrolling starts again from the top.
        this.contentTop = super.contentHeight+5+3;
        this.scrollOffset = 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setSubtitle( String text, int flags )
    {
        super.setSubtitle( text, flags );
        this.contentTop = super.contentHeight+5+3;
        this.scrollOffset = 0;
    }

    /**
     * Positions the left, right and centre items near the bottom of the screen.
     */
    public void layoutItems(
        ScreenItem left, ScreenItem right, ScreenItem centre, int rule )
    {
        // Slot order is left, centre, right. The key handlers walk the slots in this order.
        this.items[0] = left;
        this.items[1] = centre;
        this.items[2] = right;

        // we want all icons in each action column to be the same width
        // so that they appear vertically aligned
        int wide = 0;
        for ( int i=0; i<items.length; ++i )
        {
            ScreenItem item = items[i];
            if ( (item != null) && (item.width > wide) )
                wide = item.width;
        }
        for ( int i=0; i<items.length; ++i )
        {
            ScreenItem item = items[i];
            if ( item != null )
                item.width = wide;
        }

        this.selectedIndex = -1;

        // Right to left, the outer left and right positions are swapped. The slots keep their
        // order.
        if ( !this.leftToRight )
        {
            // swap left and right items if right to left
            ScreenItem tmp = left;
            left = right;
            right = tmp;
        }

        int maxLeft = 0;
        int minRight = screenWidth;
        if ( left != null )
        {
            left.place( 5, 0 );
            left.place( screenHeight - 5,
                -12 );
            // 4 pixels of spacing between the side items and the centre item.
            maxLeft = left.right + 4;
        }
        if ( right != null )
        {
            right.place( screenWidth - 5-1,
                -2 );
            right.place( screenHeight - 5,
                -12 );
            minRight = right.left - 4;
        }

        if ( centre != null )
        {
            // Right to left, rule 0 and rule -2 are also swapped, so the centre item stays
            // next to the same logical item.
            if ( !this.leftToRight )
            {
                // fix the rule if right to left
                if ( rule == 0 )
                    rule = -2;
                else if ( rule == -2 )
                    rule = 0;
            }
            // Rule -2 places the centre item against the right bound and rule 0 against the left
            // bound. Any other rule centres it between the two bounds.
            switch ( rule )
            {
            case -2:
                 centre.place( minRight, rule );
                 break;
            case 0:
                 centre.place( maxLeft, rule );
                 break;
            default:
                centre.place( ((maxLeft+minRight)/2), -1 );
                break;
            }
            centre.place(
                screenHeight-5, -12 );
        }

        // set scrollable max item
        for ( int i=0; i<items.length; ++i )
        {
            // The bottom of the scroll area is set by the first present item, with the same 5+3
            // pixel gap used at the top.
            ScreenItem item = items[i];
            if ( item != null )
            {
                contentBottom = item.top-5-3;
                break;
            }
        }

        this.scrollOffset = 0;
    }

    /**
     * Select menu item. To deselect and re-enable scrolling pass -1.
     */
    public void selectIndex( int selectedIndex )
    {
        // Only an index that points to a present item is accepted. Anything else, -1 included,
        // clears the selection.
        this.selectedIndex = -1;
        for ( int i=0; i<this.items.length; ++i )
        {
            if ( (this.items[i] != null) && (selectedIndex == i) )
            {
                this.selectedIndex = selectedIndex;
                break;
            }
        }
    }

    /**
     * Select menu item
     */
    public void selectItem( ScreenItem item )
    {
        this.selectedIndex = -1;
        int selectedId = item.itemId;
        for ( int i=0; i<this.items.length; ++i )
        {
            if ( (this.items[i] != null)
                && (this.items[i].itemId == selectedId) )
            {
                this.selectedIndex = i;
                break;
            }
        }
    }

    public int getInnerWidth()
    {
        return screenWidth-10;
    }

    public int getScrollRange()
    {
        return contentBottom-contentTop;
    }

    /**
     * {@inheritDoc}
     */
    public void onLoad()
    {
        this.scrollTimer = MultiTapInput.getInstance( this );
        super.onLoad();
    }

    public boolean moveBy( int keyCode )
    {
        boolean changed = false;
        if ( this.selectedIndex < 0 )
        {
            // Key code -1 scrolls up and -2 scrolls down. Both are ignored while an item is
            // selected.
            if ( keyCode == -1 )
            {
                if ( scrollOffset > 0 )
                {
                    scrollOffset -= scrollStep;
                    if ( scrollOffset < 0 )
                    {
                        // A step that runs past the top is clamped to 0, and then changed stays
                        // false.
                        scrollOffset = 0;
                    } else changed = true;
                    ((Canvas)canvas).repaint();
                }
            }
            else if ( keyCode == -2 )
            {
                // Pixels left to scroll. For example, contentHeight 300, a visible range of 200
                // and an offset of 90 leave 10.
                int maxScroll = contentHeight-((contentBottom-contentTop)+scrollOffset);
                if ( maxScroll > 0 )
                {
                    if ( maxScroll > scrollStep )
                    {
                        maxScroll = scrollStep;
                        changed = true;
                    }
                    scrollOffset += maxScroll;
                    ((Canvas)canvas).repaint();
                }
            }
        }
        return changed;
    }

    /**
     * Menus take no text: committed digits and the special key do nothing.
     */
    public void onArrive()
    {
    }

    public boolean canMove( int key, int count, int nextKey )
    {
        return false;
    }

    /**
     * Turns the screen's commands into up to three items below the content. They are ordered by
     * command priority, lowest first, and that order gives the item ids 0, 1 and 2. A single item
     * goes in the centre; otherwise the first goes left, the second right and the third between.
     */
    public void relayout()
    {
        Command[] found = new Command[3];
        int count = 0;
        for ( int i=0; i<commandSlots.length; ++i )
        {
            Command c = commandSlots[i];
            if ( c == null )
                continue;
            int at = count;
            while ( (at > 0) && (found[at-1].getPriority() > c.getPriority()) )
                --at;
            if ( at < 3 )
            {
                for ( int j=((count < 3) ? count : 2); j>at; --j )
                    found[j] = found[j-1];
                found[at] = c;
                if ( count < 3 )
                    ++count;
            }
        }
        ScreenItem[] rows = new ScreenItem[3];
        for ( int i=0; i<count; ++i )
        {
            IconTextRow row = new IconTextRow( 0, 0, i, null, true,
                found[i].getLabel().toCharArray(), -1 );
            // Same 64-pixel minimum width as the rows built by the screens themselves.
            if ( row.width < 64 )
                row.width = 64;
            rows[i] = row;
        }
        if ( count == 1 )
            layoutItems( null, null, rows[0], -1 );
        else
            layoutItems( rows[0], rows[1], rows[2], -1 );
        if ( this.shown )
            ((Canvas)canvas).repaint();
    }

    /**
     * {@inheritDoc}
     */
    public boolean onPointerEvent( int type, int x, int y )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void onHidden()
    {
    }

    /**
     * Handles the up key; action 0 is a press, anything else a release.
     * @param action Key action
     */
    public void onUp( int action )
    {
        if ( action == 0 )
        {
            int originalIndex = selectedIndex;
            // Moves to the nearest present item above the current one. If there is none, the
            // selection falls back to scrolling the content.
            while ( --selectedIndex >= 0 )
            {
                if ( items[selectedIndex] != null )
                {
                    ((Canvas)canvas).repaint(
                        0,
                        contentBottom+1,
                        screenWidth,
                        screenHeight-contentBottom );
                    break;
                }
            }
            if ( selectedIndex < 0 )
            {
                selectedIndex = -1;
                if ( scrollOffset > 0 )
                {
                    scrollOffset -= scrollStep;
                    if ( scrollOffset < 0 )
                    {
                        scrollOffset = 0;
                    }
                    else
                    {
                        // Schedules a repeat of the up key after 500 ms while the key is held.
                        // This does not happen once the top is reached.
                        scrollTimer.onKey(
                            -1,
                            500 );
                    }
                    ((Canvas)canvas).repaint();
                }
                else if ( selectedIndex != originalIndex )
                    ((Canvas)canvas).repaint();
            }
        }
        else
        {
            scrollTimer.release( -1 );
        }
    }

    /**
     * Handles the down key; action 0 is a press, anything else a release.
     * @param action Key action
     */
    public void onDown( int action )
    {
        if ( action == 0 )
        {
            int i = selectedIndex;
            // Without a selection, down scrolls the content first. Items become selectable only
            // once the content cannot scroll further.
            if ( i < 0 )
            {
                int maxScroll = contentHeight-((contentBottom-contentTop)+scrollOffset);
                if ( maxScroll > 0 )
                {
                    if ( maxScroll > scrollStep )
                    {
                        maxScroll = scrollStep;
                    }
                    scrollOffset += maxScroll;
                    ((Canvas)canvas).repaint();
                    scrollTimer.onKey(
                        -2,
                        500 );
                }
                else
                {
                    i = 0;
                }
            } else ++i;
            if ( i >= 0 )
            {
                for ( ; i<items.length; ++i )
                {
                    if ( items[i] != null )
                    {
                        this.selectedIndex = i;
                        ((Canvas)canvas).repaint();
                        break;
                    }
                }
            }
        }
        else
        {
            scrollTimer.release( -2 );
        }
    }

    /**
     * Activates the selected item when action is 1.
     * @param action Key action
     */
    public void onFire( int action )
    {
        if ( (selectedIndex >= 0) && (action == 1) )
            onItemSelected( items[selectedIndex] );
    }

    public boolean beginPaint( Graphics g, TextStyle painter )
    {
        // draw background before shrinking clip
        super.paintBackground( g );

        // The full clip is saved here so that paint() can restore it after the content clip below.
        this.clipX = g.getClipX(); this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth(); this.clipHeight = g.getClipHeight();

        int top = contentTop-3;
        int bottom = contentBottom+3;

        int w = screenWidth-10;

        if ( background != null )
            App.tileImage( backgroundImage, g,  5, contentTop-2, w, bottom-top-1 );
        else if ( accentColor != backgroundColor )
        {
            g.setColor( accentColor );
            g.fillRect( 5+1, top+3, w-1, (bottom-top)-5 );
        }

        // set limit
        g.clipRect( 5, contentTop, w, (contentBottom-contentTop+1) );

        // false when nothing of the content area is visible
        boolean printable = (g.getClipHeight() > 0);

        textOffsetX = 5;
        // Content coordinates start at the top of the box, moved up by the scroll offset.
        textOffsetY = (contentTop-scrollOffset);
        g.translate( textOffsetX, textOffsetY );
        this.graphics = g;
        this.painter = painter;

        return printable;
    }

    public void drawText( char[] buffer, int x, int y )
    {
        // The content y of the visible top edge. Only lines that overlap the visible band are
        // drawn.
        int y_clip = (contentTop-textOffsetY);

        if ( (buffer != null)
            && (y >= (y_clip-painter.lineHeight))
            && (y <= (y_clip+clipHeight)) )
        {
            int align;
            if ( leftToRight )
            {
                align = Graphics.LEFT|Graphics.TOP;
            }
            else
            {
                align = Graphics.RIGHT|Graphics.TOP;
                // Right to left, x is measured from the right edge of the inner width and the
                // text is right-anchored.
                x = screenWidth-10-x;
            }

            painter.drawChars( buffer, graphics, 0, buffer.length, x, y, align );
        }
    }

    public int paintWrappedText( WrappedText text, int x, int y, int scanH )
    {
        if ( !text.hasLines() )
        {
            // no lines to draw
            return y;
        }

        int align;
        if ( leftToRight )
        {
            align = Graphics.LEFT|Graphics.TOP;
        }
        else
        {
            align = Graphics.RIGHT|Graphics.TOP;
            x = screenWidth-10-x;
        }

        // only draw lines inside the visible clip, skip the others
        int y_clip = (contentTop-textOffsetY);
        do
        {
            int lineH = 0;

            // Lines outside the visible band are skipped rather than drawn, but y still advances.
            if ( ((y >= (y_clip-scanH))
                && (y <= (y_clip+clipHeight))) )
            {
                lineH = text.drawLine( graphics, painter, x, y, align );
            }
            else lineH = text.skipLine();

            // A line that reports zero height advances by half a line.
            y += ((lineH == 0) ? (scanH >> 1) : scanH);
        }
        while ( text.lineIndex < text.numLines );

        return y;
    }

    /**
     * Paint frame, scroll indicators and items to given surface.
     */
    public void paint( Graphics g, int contentHeight )
    {
        // Undoes the translation from beginPaint; this must run before the clip is restored.
        g.translate( -textOffsetX, -textOffsetY );

        // restore large clip
        g.setClip( clipX, clipY, clipWidth, clipHeight );

        this.contentHeight = contentHeight;

        // paint arrows to indicate additional content
        g.setColor( textColor );
        int top = (contentTop-3);
        int bottom = (contentBottom+3);
        int tabHeight = 6;
        int centreX = (screenWidth>>1);
        if ( scrollOffset > 0 )
            TextUtils.drawTriangle( g, centreX, top-tabHeight+tabHeight+1, tabHeight, false );
        // More content below the visible range, so a down indicator is drawn.
        if ( contentHeight > (scrollOffset+(contentBottom-contentTop)) )
            TextUtils.drawTriangle( g, centreX, bottom+tabHeight-tabHeight-1, tabHeight, true );

        // paint vertical rules
        g.setColor( (selectedIndex < 0) ? unselectedColor : selectedColor );
        g.drawLine( 5, top, 5, bottom );
        g.drawLine( screenWidth-5, top, screenWidth-5, bottom );

        // paint horizontal rules - broken in the middle when more
        // content lies beyond that edge
        int x = 5;
        int x_extent = screenWidth-5;
        if ( scrollOffset > 0 )
        {
            // The top rule leaves an 18-pixel gap around the centre for the scroll indicator.
            g.drawLine( x, top, (screenWidth>>1)-9, top );
            g.drawLine( (screenWidth>>1)+9, top, x_extent, top );
            if ( accentColor != backgroundColor )
            {
                g.setColor( accentColor );
                g.drawLine( x+1, top+2, (screenWidth>>1)-9, top+2 );
                g.drawLine( (screenWidth>>1)+9, top+2, x_extent-1, top+2 );
            }
        }
        else
        {
            g.drawLine( x, top, x_extent, top );
            if ( accentColor != backgroundColor )
            {
                g.setColor( accentColor );
                g.drawLine( x+1, top+2, x_extent-1, top+2 );
            }
        }
        g.setColor( (selectedIndex < 0) ? unselectedColor : selectedColor );
        x = 5;
        x_extent = screenWidth-5;
        if ( contentHeight > (scrollOffset+(contentBottom-contentTop)) )
        {
            g.drawLine( x, bottom, (screenWidth>>1)-9, bottom );
            g.drawLine( (screenWidth>>1)+9, bottom, x_extent, bottom );
            if ( accentColor != backgroundColor )
            {
                g.setColor( accentColor );
                g.drawLine( x+1, bottom-2, (screenWidth>>1)-9, bottom-2 );
                g.drawLine( (screenWidth>>1)+9, bottom-2, x_extent-1, bottom-2 );
            }
        }
        else
        {
            g.drawLine( x, bottom, x_extent, bottom );
            if ( accentColor != backgroundColor )
            {
                g.setColor( accentColor );
                g.drawLine( x+1, bottom-2, x_extent-1, bottom-2 );
            }
        }

        for ( int i=0; i<items.length; ++i )
        {
            if ( items[i] != null )
                items[i].draw( g, (selectedIndex == i) );
        }
    }

    /**
     * Called when a menu item is selected.
     */
    public void onItemSelected( ScreenItem item ) {}

    /**
     * Called when pointer pressed within bounds.
     */
    public void onPointerPressed( int x, int y ) {}

    /**
     * Called when pointer released within bounds.
     */
    public void onPointerReleased( int x, int y ) {}

    public void onPointerDragged( int x, int y ) {}

    public TextStyle painter;
    private Graphics graphics;

    private int unselectedColor = 0x3E0D62;
    private int selectedColor = 0x998CC3;
    public int accentColor;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    private int contentTop;
    private int contentBottom;

    private int scrollOffset;
    private int textOffsetX;
    private int textOffsetY;

    private int contentHeight;
    private int scrollStep;

    private MultiTapInput scrollTimer;

    /** All the possible items. */
    private ScreenItem[] items;
    /** Item under selection control. */
    private int selectedIndex;

    public boolean leftToRight;

    public static Image backgroundImage = null;
}
