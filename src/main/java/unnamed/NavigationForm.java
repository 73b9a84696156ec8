/*
 * Route map screen that draws the route label as a one-line header above the map. The right soft
 * key opens a popup menu whose items are enabled from the route and settings state each time it
 * opens. In pan mode, the first press of an arrow key moves one step and arms MultiTapInput with a
 * key code; the repeats come back through moveBy at two steps per call. dismiss reserves the
 * header strip and builds the menu, and onLoad fetches MultiTapInput before keys are handled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Navigation view with a header line and a popup menu. While the view is in pan mode, arrow keys move
 * by a step and repeat through MultiTapInput.
 */
public class NavigationForm extends RouteScreen implements NavigationListener {
    public Menu navMenu;
    public Menu.Entry statusItem;
    private MultiTapInput multiTap;

    public NavigationForm(int id, Screen lastScreen) {
        super(id, lastScreen, true, null);

        commandMask = 7;
        navMenu = new Menu(StringPool.getString(133), this);
        wrapAround = false;
    }

    public void dismiss() {
        super.dismiss();

        // Example: a line height of 14 gives a 16 pixel strip, so the view starts at y 16 and is
        // 16 pixels shorter than the screen.
        int h = UiSettings.fontMediumBold.lineHeight + 2;
        // The space for the header line is reserved at the top.
        super.setBounds(0, h, screenWidth, screenHeight - h);
        buildMenu();
    }

    public void buildMenu() {
        navMenu.reset();

        // The first item is kept in statusItem so that refreshMenu can change its text. The ids
        // here are the ones refreshMenu enables and disables.
        statusItem = navMenu.addItem(2, 0, 387);
        navMenu.addItem(3, 0, 375);
        navMenu.addItem(4, 0, 462);
        navMenu.addItem(5, 0, 463);
        navMenu.addItem(6, 0, 369);
        navMenu.addItem(7, 0, 370);
        navMenu.addItem(8, 0, 371);
        navMenu.addItem(9, 0, 372);
        navMenu.addItem(10, 0, 373);
        navMenu.addItem(12, 0, 271);
        navMenu.addItem(13, 0, 270);
        navMenu.addItem(14, 0, 374);
        navMenu.addItem(15, 0, 376);
        navMenu.addItem(11, 0, 269);
    }

    public void onLoad() {
        // Has to be set before super.onLoad, because the direction handlers use it. The screen
        // leaving unbinds MultiTapInput, so it is bound again each time the screen is shown.
        multiTap = MultiTapInput.getInstance(this);
        super.onLoad();
    }

    /**
     * Goes straight to the superclass handlers, past this class's own keyPressed and keyReleased
     * overrides.
     */
    public void onKeyEvent(int key, boolean active) {
        if(active) {
            super.keyPressed(key);
        } else {
            super.keyReleased(key);
        }
    }

    public void keyPressed(int key) {
        if(active) {
            // When soft keys are swapped (mirrored layout), the closing key moves to the other side.
            if(key == UiSettings.minVolume && UiSettings.textLeftToRight) {
                onToggle(true);
            }
            if(key == UiSettings.minLevel && !UiSettings.textLeftToRight) {
                onToggle(true);
            }
        } else {
            super.keyPressed(key);
        }
    }

    public void keyReleased(int key) {
        if(active) {
            // When active, releasing the maxScore key calls onToggle(true); other keys are
            // ignored.
            if(key == UiSettings.maxScore) {
                onToggle(true);
            }
        } else {
            super.keyReleased(key);
        }
    }

    public void onRightSoftKey(int count) {
        // Acts only on a count of 0. The menu is refreshed before it is pushed, so its enabled
        // items match the current state.
        if(count == 0) {
            refreshMenu();
            App.navigator.pushScreen(navMenu);
        }
    }

    public void onLeftSoftKey(int count) {
        if(count == 0) {
            super.leaveMap(0, true);
        }
    }

    public void onFire(int index) {
        // Fire covers three cases in order: an already panned view is reset, an active pan is
        // confirmed, and otherwise panning starts.
        if(index == 1) {
            if(super.isPanned(false)) {
                super.resetPan(false);
            } else if(panMode) {
                super.confirmPan(true);
            } else {
                super.startPan(3, -1, -1, true);
            }
        }
    }

    public void onUp(int count) {
        if(panMode) {
            if(count == 0) {
                // A negative result from tryMove means no move was possible, so onPanEdge is
                // called and no repeat is armed. Otherwise MultiTapInput is armed with key code
                // -1, which moveBy maps to an upward move. A non-zero count clears MultiTapInput.
                if(super.tryMove(0, -1, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-1, 200);
                } else {
                    super.onPanEdge(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.onUp(count);
        }
    }

    public void onDown(int count) {
        if(panMode) {
            if(count == 0) {
                // Same as onUp, with key code -2 for downward moves.
                if(super.tryMove(0, 1, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-2, 200);
                } else {
                    super.onPanEdge(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.onDown(count);
        }
    }

    public void onLeft(int count) {
        if(panMode) {
            if(count == 0) {
                // Same as onUp, with key code -3 for moves to the left.
                if(super.tryMove(-1, 0, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-3, 200);
                } else {
                    super.onPanEdge(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.onLeft(count);
        }
    }

    public void onRight(int count) {
        if(panMode) {
            if(count == 0) {
                // Same as onUp, with key code -4 for moves to the right.
                if(super.tryMove(1, 0, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-4, 200);
                } else {
                    super.onPanEdge(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.onRight(count);
        }
    }

    /**
     * Maps the key codes armed by the arrow handlers to moves of two steps: -1 up, -2 down, -3
     * left, -4 right. For example, -3 gives dx -2 and dy 0. Any other code calls tryMove with 0,
     * 0.
     */
    public boolean moveBy(int keyCode) {
        int dx = 0, dy = 0;
        switch(keyCode) {
            case -4:
                dx = 2;
                break;
            case -3:
                dx = -2;
                break;
            case -2:
                dy = 2;
                break;
            case -1:
                dy = -2;
                break;
        }

        boolean moved = true;
        int result = super.tryMove(dx, dy, true, true);
        if(result < 0) {
            moved = false;
            super.onPanEdge(true);
        } else if(result > 0) {
            multiTap.setTiming(50, 1);
        }
        
        return moved;
    }

    /**
     * Reports false for every input.
     */
    public boolean canMove(int dx, int dy, int layers) {
        return false;
    }

    public void onArrive() {
    }

    public void refreshMenu() {
        // Items 8 and 9 need a route map, and item 10 needs no map pending. Item 4 needs hints and
        // debug mode on and the map not panned away.
        navMenu.setItemEnabled(8, super.route.hasMap);
        navMenu.setItemEnabled(9, super.route.hasMap);
        navMenu.setItemEnabled(10, !super.route.mapPending);
        navMenu.setItemEnabled(4, !super.route.pannedAway && AppSettings.showHints && AppSettings.debugMode);

        // Item 5 is enabled only when hints and debug mode are both on, and not while the map is
        // panned away under server URL mode 2.
        if((super.route.pannedAway && AppSettings.routeType == 2) || !AppSettings.showHints || !AppSettings.debugMode) {
            navMenu.setItemEnabled(5, false);
        } else {
            navMenu.setItemEnabled(5, true);
        }

        // The status item shows one of three states, checked in order: panned away, pan mode,
        // neither.
        boolean pannedAway = isPanned(false);
        if(pannedAway) {
            statusItem.setText(StringPool.getString(389));
        } else {
            boolean inPanMode = isPanned(true);
            if(inPanMode) {
                statusItem.setText(StringPool.getString(388));
            } else {
                statusItem.setText(StringPool.getString(387));
            }
        }

        // These items are usable only while the view is panned away, and item 11 only while a map
        // is pending.
        navMenu.setItemEnabled(3, pannedAway);
        navMenu.setItemEnabled(13, pannedAway);
        navMenu.setItemEnabled(12, pannedAway);
        navMenu.setItemEnabled(14, pannedAway);
        navMenu.setItemEnabled(15, pannedAway);

        boolean isMapPending = isMapPending();
        navMenu.setItemEnabled(11, isMapPending);
    }

    public void paintContents(Graphics g) {
        super.paintContents(g);
        if(headerText.hasLines()) {
            g.setColor(4066658);
            // The header is centred between a left margin of maxVolume and a right margin of
            // maxLevel. Example: width 240 with margins 40 and 20 gives (240 + 40 - 20) / 2 = 130.
            int centerX = (screenWidth + UiSettings.maxVolume - UiSettings.maxLevel) / 2;
            headerText.drawLine(g, UiSettings.fontMediumBold, centerX, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void refreshHeader(boolean avoidVoice) {
        String text = super.route.getLabel();
        // The header is laid out to one line in the space between both margins less 2 pixels; with
        // the numbers above that is 178.
        int width = screenWidth - UiSettings.maxVolume - UiSettings.maxLevel - 2;
        headerText.setText(text);
        TextUtils.layoutLines(headerText, UiSettings.fontMediumBold, 1, width);
        super.updateHeader(avoidVoice);
    }

    public ScreenNode[] getChildren() {
        // Returns null, meaning no children, while titles are hidden.
        return (UiSettings.showTitle)
                ? new ScreenNode[]{this, navMenu}
                : null;
    }
}
