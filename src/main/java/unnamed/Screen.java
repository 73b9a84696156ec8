package unnamed;

/**
 * Base screen holding its id and controller. Item text is built in a single buffer shared by all
 * screens.
 */
public abstract class Screen
{
    /**
     * Reset on each describeItem call. Results are returned as new Strings, so they stay valid
     * after the next call.
     */
    public static StringBuffer buffer = new StringBuffer(50);
    
    public int id;
    public AppController context;
    
    public Screen(int id, AppController context) {
        this.id = id;
        this.context = context;
    }
    
    /**
     * Set-up hook AppController calls on every handler it obtains; subclasses override it.
     */
    public void init() {
    }
    
    public void onShow() {
    }
    
    /**
     * Leaves this handler's screen. As with AppController.cancelDialog, pop selects popping and
     * showing the screen below over popping alone.
     */
    public void onBack(boolean pop) {
        if (pop) {
            context.dropScreensAndShow(1);
        } else {
            context.dropScreens(1);
        }
    }
    
    public void onExit() {
        context.exit(false);
    }
    
    public void leaveScreen() {
        context.dropScreensAndShow(1);
    }
    
    public void requestExit(boolean askFirst) {
        if (askFirst) {
            context.showExitNotice();
        } else {
            context.exit(false);
        }
    }
    
    public void closeAlert(boolean andShow) {
        context.cancelDialog(andShow);
    }
    
    public String describeItem(
        MapItem item,
        boolean isMovedTo,
        int allowRouting,
        byte mode)
    {
        // building displayed String
        buffer.setLength(0);
        
        // Type -1 gets string 205 in mode 2 and string 204 otherwise. Type 12 gets string 206 and
        // an optional label. All other types use the item's own display text.
        switch (item.type) {
            case -1:
                switch (mode) {
                    case 2:
                        buffer.append(StringPool.getString(205));
                        break;
                    default:
                        buffer.append(StringPool.getString(204));
                        break;
                }
                
                return buffer.toString();
            
            case 12:
                buffer.append(
                    StringPool.getString(
                        206
                    )
                );
                
                // append the label in parentheses when there is more than one place
                if (allowRouting > 1) {
                    // When isMovedTo is set, the label stays on the same line; otherwise it starts
                    // a new line.
                    if (isMovedTo) {
                        buffer.append(' ');
                    } else {
                        buffer.append('\n');
                    }
                    buffer.append('(');
                    buffer.append(getLabel(false, mode));
                    buffer.append(')');
                }
                break;
            
            default:
                buffer.append(item.getDisplayText(isMovedTo));
                break;
        }
        return buffer.toString();
    }
    
    /**
     * Shifts the timestamp by one hour when AppSettings.summerTime is set, for example 0
     * becomes 3600000.
     */
    public long applyDst(long timestamp) {
        long shiftedTime = timestamp;
        
        if (AppSettings.summerTime) {
            // 3600000 ms = 1 hour
            shiftedTime += 3600000L;
        }
        
        return shiftedTime;
    }
    
    /**
     * demoDrive always selects string 193. Otherwise availability comes from navigatePrevious
     * (addressBook), navigateFirst (i == 3) or navigateNext. Available selects the 145/198 pair, a
     * connected GPS source (state 1) selects 146/199, and anything else selects 147/200.
     */
    public char[] getLabel(
        boolean addressBook,
        int i)
    {
        char[] labelChars;
        
        if (AppSettings.demoDrive) {
            labelChars = StringPool.getChars(193);
        } else {
            boolean available;
            
            if (addressBook) {
                available = context.navigatePrevious(false);
            } else if (i == 3) {
                available = context.navigateFirst(false);
            } else {
                available = context.navigateNext(false);
            }
            
            if (available) {
                labelChars = addressBook ? StringPool.getChars(145) : StringPool.getChars(198);
            } else if ((context.session.gpsSource != null)
                    && (context.session.gpsSource.getState() == 1)) {
                labelChars = addressBook ? StringPool.getChars(146) : StringPool.getChars(199);
            } else {
                labelChars = addressBook ? StringPool.getChars(147) : StringPool.getChars(200);
            }
        }
        
        return labelChars;
    }
}
