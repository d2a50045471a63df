/*
 * A two-part chooser that shows a caption on the left half and the current choice on a button on
 * the right half. Clicking the button either opens a popup menu of the entries or, in fallback
 * mode, steps the button label to the next entry. The constructor picks the mode: it tries to
 * create a Helper and routes all menu work (initMenu, addMenuEntry, setMenuFont, showMenu) through
 * menuOwner, falling back to itself. The button label is the only selection state callers read or
 * write.
 */
package com.norverio.dialogs;

import java.awt.Button;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.util.Vector;

public class ComboBox extends Panel {
    private Label label;
    private Button button;
    /**
     * Receives every menu operation; either a Helper holding a PopupMenu or this instance itself,
     * which then uses entries and currentEntry.
     */
    private ComboBox menuOwner;
    private boolean emptyMenu = true;
    /**
     * Only created in fallback mode; with a Helper it stays null, so setLabel skips its search.
     */
    private Vector entries;
    private int currentEntry;

    /**
     * Used only by Helper, which needs none of the label, button or menu state of a full chooser.
     */
    protected ComboBox() { }

    public ComboBox(String labelString) {
        this.label  = new Label(labelString);
        this.button = new Button();
        try {
            // Prefer the popup menu based helper; fall back to cycling through
            // the entries if it cannot be loaded.
            this.menuOwner = (ComboBox)
                          Class.forName(ComboBox.class.getName() + "$Helper")
                               .newInstance();
            // The Helper adds its popup to this chooser, so popup item events reach handleEvent
            // here.
            this.menuOwner.initMenu(this);
        } catch (Throwable e) {
            // Any failure to load or construct the Helper, including errors, lands here.
            this.menuOwner = this;
            this.menuOwner.initMenu(this);
        }
        this.add(label);
        this.add(button);
        this.setLayout(null);
    }

    public void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, width, height);
        // For an odd width, e.g. 213, the label gets 106 and the button the other 107.
        int middle = width / 2, rest = width - middle;
        label.reshape(0, 0, middle, height);
        button.reshape(middle, 0, rest, height);
    }

    public void setFonts(Font labelFont, Font buttonFont) {
        this.label.setFont(labelFont);
        this.button.setFont(buttonFont);
        this.menuOwner.setMenuFont(buttonFont);
    }

    public String getLabel() {
        return this.button.getLabel();
    } 

    /**
     * In fallback mode this also moves the cycling position to the matching entry, so the next
     * click shows the entry after it; a label not in the list leaves the position unchanged.
     */
    public void setLabel(String s) {
        this.button.setLabel(s);

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (s.equals(entries.elementAt(i))) {
                    currentEntry = i;
                    break;
                }
            }
        }
    } 

    public void add(String s) {
        // The first entry added becomes the initial button label.
        if (emptyMenu) {
            button.setLabel(s);
            emptyMenu = false;
        }
        menuOwner.addMenuEntry(s);
    } 

    public boolean handleEvent(Event event) {
        if (event.id == Event.ACTION_EVENT) {
            if (event.target instanceof MenuItem) {
                // A popup item's action carries its label text as the argument, which becomes the
                // new selection.
                button.setLabel((String) event.arg);
            } else if (event.target instanceof Button) {
                Rectangle bounds = this.bounds();
                // Opens the popup just right of the button's left edge and near the bottom of the
                // chooser.
                menuOwner.showMenu(this, bounds.width / 2 + 2, bounds.height - 2);
            }
        }

        return super.handleEvent(event);
    }

    /**
     * Fallback behaviour: advances to the next entry and wraps, e.g. with three entries index 2
     * goes to 0.
     */
    protected void showMenu(Component component, int x, int y) {
        currentEntry = (currentEntry + 1) % entries.size();
        button.setLabel((String) entries.elementAt(currentEntry));
    }

    protected void initMenu(Component component) {
        this.entries = new Vector();
        this.currentEntry = 0;
    }

    protected void setMenuFont(Font f) { }
    
    protected void addMenuEntry(String s) {
        this.entries.addElement(s);
        // Because add sets the button label before calling this, the first entry becomes current
        // at index 0; a later duplicate of the label would move it to that later index.
        if (s.equals(button.getLabel())) {
            currentEntry = entries.size() - 1;
        }
    }

    static class Helper extends ComboBox {
        private PopupMenu popupMenu;

        public Helper() {
            super();
        }

        protected void showMenu(Component component, int x, int y) {
            popupMenu.show(component, x, y);
        }

        protected void initMenu(Component component) {
            this.popupMenu = new PopupMenu();
            component.add(popupMenu);
        }

        protected void setMenuFont(Font f) {
            popupMenu.setFont(f);
        }
        
        protected void addMenuEntry(String s) {
            popupMenu.add(s);
        }
    }
}

// vim:ts=4:et
