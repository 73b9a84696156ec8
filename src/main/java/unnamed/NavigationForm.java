package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Navigation view with a header line and a popup menu. While the view is blocked, arrow keys move
 * by a step and repeat through MultiTapInput.
 */
public class NavigationForm extends RouteScreen implements NavigationListener {
    public PopupMenu navMenu;
    public MenuList.Entry statusItem;
    private MultiTapInput multiTap;

    public NavigationForm(int id, Screen lastScreen) {
        super(id, lastScreen, true, null);

        screenType = 7;
        navMenu = new PopupMenu(Texts.getString(133), this);
        wrapAround = false;
    }

    public void initCommands() {
        super.initCommands();

        int h = DisplayConfig.fontMediumBold.lineHeight + 2;
        // The space for the header line is reserved at the top. Height and width are passed
        // swapped, which is consistent with the header using viewHeight as its width.
        super.setBounds(0, h, viewHeight, viewWidth - h);
        buildMenu();
    }

    public void buildMenu() {
        navMenu.init();

        // The first entry is kept so refreshMenu can change its text to show the route state.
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

    public void onShow() {
        // Has to be set before super.onShow, because the direction handlers use it.
        multiTap = MultiTapInput.getInstance(this);
        super.onShow();
    }

    public void onKeyEvent(int key, boolean active) {
        if(active) {
            super.onKeyPress(key);
        } else {
            super.onKeyRelease(key);
        }
    }

    public void onKeyPress(int key) {
        if(toggled) {
            // When soft keys are swapped, the closing key moves to the other side.
            if(key == DisplayConfig.softKeyLeft && !KeyConfig.softKeysSwapped) {
                onToggle(true);
            }
            if(key == DisplayConfig.softKeyRight && KeyConfig.softKeysSwapped) {
                onToggle(true);
            }
        } else {
            super.onKeyPress(key);
        }
    }

    public void onKeyRelease(int key) {
        if(toggled) {
            if(key == DisplayConfig.closeKey) {
                onToggle(true);
            }
        } else {
            super.onKeyRelease(key);
        }
    }

    public void handleFire(int count) {
        if(count == 0) {
            Ui.controller.showMenu(navMenu);
        }
    }

    public void handleRight(int count) {
        if(count == 0) {
            super.onShow2(0, true);
        }
    }

    public void activateSelected(int index) {
        if(index == 1) {
            if(super.hasRoute(false)) {
                super.pauseRoute(false);
            } else if(blocked) {
                super.confirmRoute(true);
            } else {
                super.moveTo(3, -1, -1, true);
            }
        }
    }

    public void handleLeft(int count) {
        if(blocked) {
            if(count == 0) {
                // Step by one; on success, repeat every 200 ms while the key is held. Any count
                // other than 0 stops the repeat.
                if(super.tryMove(0, -1, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-1, 200);
                } else {
                    super.onArriveFailed(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.handleLeft(count);
        }
    }

    public void handleDown(int count) {
        if(blocked) {
            if(count == 0) {
                if(super.tryMove(0, 1, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-2, 200);
                } else {
                    super.onArriveFailed(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.handleDown(count);
        }
    }

    public void handleUp(int count) {
        if(blocked) {
            if(count == 0) {
                if(super.tryMove(-1, 0, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-3, 200);
                } else {
                    super.onArriveFailed(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.handleUp(count);
        }
    }

    public void handleRightKey(int count) {
        if(blocked) {
            if(count == 0) {
                if(super.tryMove(1, 0, true, true) >= 0) {
                    multiTap.setTiming(200, 2);
                    multiTap.onKey(-4, 200);
                } else {
                    super.onArriveFailed(true);
                }
            } else {
                multiTap.clear();
            }
        } else {
            super.handleRightKey(count);
        }
    }

    /**
     * Repeat callback. The codes -1 to -4 are the same ones queued by the direction handlers, and
     * each moves by 2. A failed move stops and reports.
     */
    public boolean moveBy(int amount) {
        int dx = 0, dy = 0;
        switch(amount) {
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

        boolean retval = true;
        int errorCode = super.tryMove(dx, dy, true, true);
        if(errorCode < 0) {
            retval = false;
            super.onArriveFailed(true);
        } else if(errorCode > 0) {
            // When tryMove returns a positive result, repeating speeds up to 50 ms.
            multiTap.setTiming(50, 1);
        }
        
        return retval;
    }

    public boolean canMove(int dx, int dy, int layers) {
        return false;
    }

    public void onArrive() {
    }

    public void refreshMenu() {
        navMenu.setItemEnabled(8, super.route.mode);
        navMenu.setItemEnabled(9, super.route.mode);
        navMenu.setItemEnabled(10, !super.route.offRoute);
        navMenu.setItemEnabled(4, !super.route.blocked && Settings.showHints && Settings.debugMode);

        // Item 5 is enabled only when hints and debug mode are both on, and not while the route is
        // blocked under server URL mode 2.
        if((super.route.blocked && Settings.serverUrlMode == 2) || !Settings.showHints || !Settings.debugMode) {
            navMenu.setItemEnabled(5, false);
        } else {
            navMenu.setItemEnabled(5, true);
        }

        boolean hasRoute = hasRoute(false);
        if(hasRoute) {
            statusItem.setText(Texts.getString(389));
        } else {
            boolean hasOfflineRoute = hasRoute(true);
            if(hasOfflineRoute) {
                statusItem.setText(Texts.getString(388));
            } else {
                statusItem.setText(Texts.getString(387));
            }
        }

        navMenu.setItemEnabled(3, hasRoute);
        navMenu.setItemEnabled(13, hasRoute);
        navMenu.setItemEnabled(12, hasRoute);
        // There is no entry 16 in buildMenu.
        navMenu.setItemEnabled(16, hasRoute);
        navMenu.setItemEnabled(15, hasRoute);

        boolean isRouteBlocked = isRouteBlocked();
        navMenu.setItemEnabled(11, isRouteBlocked);
    }

    public void paint(Graphics g) {
        super.paint(g, toggled);
        if(headerText.hasLines()) {
            g.setColor(4066658);
            int centerX = (viewHeight + DisplayConfig.leftIconWidth - DisplayConfig.rightIconWidth) / 2;
            headerText.drawLine(g, DisplayConfig.fontMediumBold, centerX, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void refreshHeader(boolean avoidVoice) {
        String text = super.route.getLabel();
        int width = viewHeight - DisplayConfig.leftIconWidth - DisplayConfig.rightIconWidth - 2;
        headerText.setText(text);
        TextUtils.layoutLines(headerText, DisplayConfig.fontMediumBold, 1, width);
        super.updateHeader(avoidVoice);
    }

    public Widget[] getChildren() {
        // Returns null, meaning no children, while the host is disabled.
        return (super.route.app.host.enabled)
                ? new Widget[]{this, navMenu}
                : null;
    }
}
