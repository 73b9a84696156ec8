/*
 * Forwards paint, key, pointer and command events from the canvas to the current App, catching any
 * Throwable and logging it with the App's index and title. Input is passed on only when
 * App.canLeave(game) is true. With no App, paint fills the whole canvas with one fixed colour. At
 * most one EXIT command is on the canvas at a time.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas implements CommandListener {
  private App game;
  private boolean exitAdded = false;

  public ScreenCanvas() {
    setCommandListener(this);
  }

  public void setGame(App game) {
    this.game = game;
    // Clearing the App triggers a repaint so the empty-state fill replaces the last screen.
    if (this.game == null) {
      repaint();
    }
  }

  private void logError(String info, Throwable t) {
    int id;
    String name;
    if (game != null) {
      id = game.getIndex();
      name = game.getTitle();
      if(name == null) name = "NO-TITLE";
    } else {
      id = -1;
      name = "NO-OWNER";
    }
    // info begins with the closing bracket, giving for example GUI [sid=3 name=NO-TITLE]paint:
    // followed by the exception text.
    Log.error((new StringBuffer()).append("GUI [sid=").append(id).append(" name=").append(name).append(info).append(t.toString()).toString());
    t.printStackTrace();
  }

  public void paint(Graphics g) {
    if (game != null) {
      try {
        game.paint(g);
      } catch (Throwable t) {
        logError("]paint:", t);
      }
    } else {
      g.setColor(15848681);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  }

  public void keyPressed(int key) {
    if(App.canLeave(game)) {
      try {
        game.keyPressed(key);
      } catch (Throwable t) {
        logError("]keyPressed:", t);
      }
    }
  }

  public void keyReleased(int key) {
    if(App.canLeave(game)) {
      try {
        game.keyReleased(key);
      } catch (Throwable t) {
        logError("]keyReleased:", t);
      }
    }
  }

  public void pointerDragged(int x, int y) {
    if(App.canLeave(game)) {
      try {
        game.pointerDragged(x, y);
      } catch (Throwable t) {
        logError("]pDragged:", t);
      }
    }
  }

  public void pointerPressed(int x, int y) {
    if(App.canLeave(game)) {
      try {
        game.pointerPressed(x, y);
      } catch (Throwable t) {
        logError("]pPressed:", t);
      }
    }
  }

  public void pointerReleased(int x, int y) {
    if(App.canLeave(game)) {
      try {
        game.pointerReleased(x, y);
      } catch (Throwable t) {
        logError("]pReleased:", t);
      }
    }
  }

  public void addCommand(Command command) {
    try {
      // exitAdded drops any further EXIT command until one is removed.
      if (command.getCommandType() == Command.EXIT) {
        if (!this.exitAdded) {
          super.addCommand(command);
          this.exitAdded = true;
        }
      } else {
        super.addCommand(command);
      }
    } catch (Throwable t) {
      logError("]addCommand:", t);
    }
  }

  public void removeCommand(Command command) {
    try {
      if (command.getCommandType() == Command.EXIT) {
        // Removing any EXIT command clears the flag, whichever one was added.
        this.exitAdded = false;
      }
      super.removeCommand(command);
    } catch (Exception t) {
      logError("]removeCommand:", t);
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    if(App.canLeave(game)) {
      try {
        // Commands go to dispatchCommand under the same canLeave check as input.
        game.dispatchCommand(command);
      } catch (Throwable t) {
        logError("]commandAction:", t);
      }
    }
  }
}
