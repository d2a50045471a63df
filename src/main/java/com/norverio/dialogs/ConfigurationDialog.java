/*
 * A preferences window holding seven labelled choosers in two columns and OK, Cancel and Save
 * buttons, which sets the applet's terminal options. Each chooser's choice is kept in
 * comboSettings as an index into its row of pullDownMenuEntries. The Configuration holds each
 * choice under "P" plus its key, with the menu label text as the value. saveSettings reads the
 * chooser labels into indices, optionally rewrites and persists the configuration, then passes
 * every index to the applet; restoreSettings puts the chooser labels back from the indices,
 * dropping choices that were not applied. The constructor loads stored choices and applies them
 * once.
 */
package com.norverio.dialogs;

import com.norverio.NorveRio;
import com.norverio.persistent.Configuration;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

public class ConfigurationDialog extends Frame {
    /**
     * The int constants are numbered to match each entry's position in its row of
     * pullDownMenuEntries, the value that getSetting returns and the applet setters receive.
     */
    public  final static int UNKNOWN               = -1;
    public  final static int LINUX                 =  0;
    public  final static int ANSI                  =  1;
    public  final static int VT102                 =  2;
    public  final static int XTERM                 =  3;
    public  final static int XTERM_COLOR           =  4;
    public  final static int DELETE                =  0;
    public  final static int BACKSPACE             =  1;
    public  final static int LARGE                 =  0;
    public  final static int MEDIUM                =  1;
    public  final static int SMALL                 =  2;
    public  final static int SYSTEM                =  0;
    public  final static int VISUAL                =  1;
    public  final static int FANCY                 =  2;
    public  final static int INTERNAL              =  0;
    public  final static int NATIVE                =  1;
    public  final static int NORMAL                =  0;
    public  final static int REVERSE               =  1;

    /**
     * Configuration keys are these names with PREFIX in front, e.g. "PBS" for the backspace
     * choice.
     */
    public  final static String TERMINAL_TYPE_KEY  = "TT";
    public  final static String CURSOR_KEYS_KEY    = "CK";
    public  final static String BACKSPACE_KEY      = "BS";
    public  final static String FONT_SIZE_KEY      = "FS";
    public  final static String BELL_TYPE_KEY      = "BT";
    public  final static String CLIPBOARD_TYPE_KEY = "CT";
    public  final static String VIDEO_MODE_KEY     = "VM";

    private final static String TITLE              = "Preferences...";
    private final static String PREFIX             = "P";
    private final static int TERMINALTYPE          =  0;
    private final static int CURSORKEYTYPE         =  1;
    private final static int BACKSPACETYPE         =  2;
    private final static int FONTSIZE              =  3;
    private final static int BELLTYPE              =  4;
    private final static int CLIPBOARDTYPE         =  5;
    private final static int OK                    =  0;
    private final static int CANCEL                =  1;
    private final static int SAVE                  =  2;
    private final static String comboLabels[]      =
                                 { "Terminal type:",
                                   "Cursor keys:",
                                   "Backspace sends:",
                                   "Font size:",
                                   "Bell type:",
                                   "Clipboard type:",
                                   "Video mode:" };
    private final static String comboNames[]      =
                                 { TERMINAL_TYPE_KEY,
                                   CURSOR_KEYS_KEY,
                                   BACKSPACE_KEY,
                                   FONT_SIZE_KEY,
                                   BELL_TYPE_KEY,
                                   CLIPBOARD_TYPE_KEY,
                                   VIDEO_MODE_KEY };
    /**
     * Row i lists the choices for comboLabels[i] and comboNames[i], so all three arrays must keep
     * the same order and length.
     */
    private final static String pullDownMenuEntries[][] = {
                                 { "Linux",
                                   "ANSI",
                                   "VT 102",
                                   "XTerm",
                                   "XTerm (color)" },
                                 { "Linux",
                                   "ANSI",
                                   "VT 102",
                                   "XTerm",
                                   "XTerm (color)" },
                                 { "Delete",
                                   "Backspace" },
                                 { "Large",
                                   "Medium",
                                   "Small" },
                                 { "System",
                                   "Visual",
                                   "Audio" },
                                 { "Internal",
                                   "Native" },
                                 { "Black On White",
                                   "White On Black" }
                                 };
    private final static String buttonLabels[]    =
                                 { "OK",
                                   "Cancel",
                                   "Save" };
    private final static int SEP                   = 5;
    private final static int WIDGETHEIGHT          = 30;
    private final static int ENTRIES               =
                                      ConfigurationDialog.comboLabels.length;
    private final static int BUTTONS               =
                                      ConfigurationDialog.buttonLabels.length;
    private final static int WIDTH                 = 450;
    /**
     * With seven entries: (1 + 4) * (5 + 30) + 4 * 5 = 195 pixels for four rows of choosers, the
     * button row and the margins.
     */
    private final static int HEIGHT                =
                      (1+(ENTRIES+1)/2)*(SEP + WIDGETHEIGHT) + 4*SEP;

    private Configuration configuration;
    private Panel         panel;
    private ComboBox[]    comboBoxes;
    private Button[]      buttons;
    private Dimension     frameSize;

    // Selected values for all combo boxes. Updated from the combo boxes when
    // the dialog is closed with either "OK" or "Save".
    private int[]         comboSettings;

    private NorveRio   applet;

    public ConfigurationDialog(NorveRio applet,
                               Configuration configuration) {
        super(TITLE);

        this.applet        = applet;
        this.configuration = configuration;
        this.frameSize     = new Dimension(WIDTH, HEIGHT);
        this.setResizable(false);
        this.setLayout(null);
        this.resize(WIDTH, HEIGHT);
        // pack creates the native frame, so insets() below reports the real border sizes used to
        // enlarge the frame.
        this.pack();

        // Create a panel that will hold all of the components.
        Insets insets = this.insets();
        panel = new Panel();
        int w = WIDTH  + insets.left + insets.right;
        int h = HEIGHT + insets.top  + insets.bottom;
        // Kept so the WINDOW_MOVED handler can force the frame back to this outer size.
        frameSize = new Dimension(w, h);
        panel.reshape(0, 0, w, h);
        this.resize(w, h);
        panel.setLayout(null);
        this.add(panel);

        // Use a bold serif font for block labels and a regular sans-serif
        // font for entries within a pull-down menu.
        Font labelFont = new Font("Serif",     Font.BOLD, 12);
        Font menuFont  = new Font("SansSerif", Font.PLAIN, 12);

        // Create all the pull-down menus.
        comboBoxes    = new ComboBox[ENTRIES];
        comboSettings = new int[ENTRIES];
        for (int i = 0; i < ENTRIES; i++) {
            comboBoxes[i] = new ComboBox(comboLabels[i]);
            // Even indices go in the left column at x = 10, odd ones in the right at 10 + 217 =
            // 227, each 212 wide; row i/2 starts at 10, 45, 80 and 115 for i/2 = 0 to 3.
            comboBoxes[i].reshape(insets.left +
                                  ((i & 1) == 1 ? 2*SEP + (WIDTH-3*SEP)/2 : 2*SEP),
                                  insets.top +
                                  (2+i/2)*SEP    + (i/2) * WIDGETHEIGHT,
                                  (WIDTH-3*SEP)/2 - SEP,
                                  WIDGETHEIGHT);
            comboBoxes[i].setFonts(labelFont, menuFont);
            for (int j = 0; j < pullDownMenuEntries[i].length; j++) {
                comboBoxes[i].add(pullDownMenuEntries[i][j]);
            }
            panel.add(comboBoxes[i]);
        }

        buttons = new Button[BUTTONS];
        for (int i = 0; i < BUTTONS; i++) {
            buttons[i] = new Button(buttonLabels[i]);
            // Three buttons of width (450 - 30) / 3 = 140 at x = 10, 155 and 300, on the row below
            // the choosers at y = 35 + 120 = 155.
            buttons[i].reshape(insets.left + 2*SEP +
                               i * (SEP + (WIDTH-(BUTTONS+3)*SEP)/BUTTONS),
                               insets.top +
                               (3+(ENTRIES+1)/2)*SEP + ((ENTRIES+1)/2)*WIDGETHEIGHT,
                               (WIDTH-(BUTTONS+3)*SEP)/BUTTONS,
                                WIDGETHEIGHT);
            buttons[i].setFont(labelFont);
            panel.add(buttons[i]);
        }

        if (configuration != null) {
            // Preconfigure all the pull-down menu entries
            for (Enumeration e = configuration.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                if (key.startsWith(PREFIX)) {
                    for (int i = 0; i < comboNames.length; i++) {
                        if (key.equals(PREFIX + comboNames[i])) {
                            String setting = (String) configuration.get(key);
                            for (int j = 0;
                                 j < pullDownMenuEntries[i].length; j++) {
                                if (pullDownMenuEntries[i][j].equals(setting)) {
                                    comboSettings[i] = j;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Shows the loaded choices in the choosers before they are applied below.
            restoreSettings();
        } else {
            // No configuration for persistent properties has been set.
            // Disable the "Save" button.
            buttons[SAVE].enable(false);
        }

        // Apply all initial settings to the applet
        saveSettings(false);
    }

    /**
     * Looks up the stored label for a key such as BACKSPACE_KEY and returns its position, e.g.
     * "Backspace" gives 1. Returns UNKNOWN when there is no configuration, the key is not one of
     * comboNames, nothing is stored, or the stored text matches no entry.
     */
    public int getSetting(String widget) {
        if (configuration == null) {
            return UNKNOWN;
        }

        for (int i = 0; i < ENTRIES; i++) {
            if (comboNames[i].equals(widget)) {
                Object object = configuration.get(PREFIX + widget);
                int   setting = UNKNOWN;
                if (object != null) {
                    for (int j = 0; j < pullDownMenuEntries[i].length; j++) {
                        if (pullDownMenuEntries[i][j].equals(object)) {
                            setting = j;
                            break;
                        }
                    }
                }
                return setting;
            }
        }
        return UNKNOWN;
    }

    /**
     * Writes a new choice straight into the configuration, without touching the choosers or
     * comboSettings, and returns whether anything changed. Returns false for no configuration, an
     * unknown key, the current value, or an index outside the row, e.g. 2 for BACKSPACE_KEY, whose
     * row has two entries. The store is persisted only for a user action.
     */
    public boolean changeSetting(String widget, int setting, boolean userAction) {
        if (configuration == null) {
            return false;
        }

        for (int i = 0; i < ENTRIES; i++) {
            if (comboNames[i].equals(widget)) {
                Object object = configuration.get(PREFIX + widget);
                int   current = UNKNOWN;
                if (object != null) {
                    for (int j = 0; j < pullDownMenuEntries[i].length; j++) {
                        if (pullDownMenuEntries[i][j].equals(object)) {
                            current = j;
                            break;
                        }
                    }
                }
                if (current == setting ||
                    setting < 0        ||
                    setting >= pullDownMenuEntries[i].length) {
                    return false;
                }
                configuration.put(PREFIX + widget,
                                  pullDownMenuEntries[i][setting]);
                if (userAction) {
                    configuration.updatePersistents();
                }
                return true;
            }
        }
        return false;
    }

    public boolean handleEvent(Event event) {
        switch (event.id) {
        case Event.WINDOW_DESTROY:
            // Closing the window acts like Cancel: the choosers return to the last applied
            // choices.
            hide();
            restoreSettings();
            break;

        case Event.ACTION_EVENT:
            if (event.target == buttons[OK]) {
                hide();
                // OK applies the choices to the applet without rewriting the stored preferences.
                saveSettings(false);
            } else if (event.target == buttons[CANCEL]) {
                hide();
                restoreSettings();
            } else if (event.target == buttons[SAVE]) {
                hide();
                saveSettings(true);
            }
            break;

        case Event.WINDOW_MOVED:
            // Restore the fixed frame size whenever the window is moved.
            super.handleEvent(event);
            // The move is handled first, then the frame is forced back to its fixed size;
            // returning true stops further handling.
            resize(frameSize);
            return true;

        default:
            break;
        }
        return super.handleEvent(event);
    }

    /**
     * A chooser label that matches no entry in its row leaves that index unchanged.
     */
    private void saveSettings(boolean updatePersistents) {
        for (int i = 0; i < ENTRIES; i++) {
            String label = comboBoxes[i].getLabel();
            for (int j = 0; j < pullDownMenuEntries[i].length; j++) {
                if (pullDownMenuEntries[i][j].equals(label)) {
                    comboSettings[i] = j;
                    break;
                }
            }
        }

        if (updatePersistents) {
            // Remove all previous properties from configuration
            Vector v = new Vector();
            for (Enumeration e = configuration.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                if (key.startsWith(PREFIX)) {
                    v.addElement(key);
                }
            }
            for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
                configuration.remove(e.nextElement());
            }

            // Copy current values into configuration, then update the
            // persistent preferences.
            for (int i = 0; i < ENTRIES; i++) {
                configuration.put(PREFIX + comboNames[i],
                                  pullDownMenuEntries[i][comboSettings[i]]);
            }
            configuration.updatePersistents();
        }
        
        applet.setTerminalType(comboSettings[TERMINALTYPE]);
        applet.setCursorKeyType(comboSettings[CURSORKEYTYPE]);
        applet.setBackspaceType(comboSettings[BACKSPACETYPE]);
        applet.setFontSize(comboSettings[FONTSIZE]);
        applet.setBellType(comboSettings[BELLTYPE]);
        applet.setClipboardType(comboSettings[CLIPBOARDTYPE]);
        // Index 6 is the video mode chooser, the seventh entry of comboNames.
        applet.setVideoMode(comboSettings[6]);
    }

    /**
     * Overwrites whatever the user picked since the last save with the applied choices, which also
     * resets the fallback cycling position in each chooser.
     */
    private void restoreSettings() {
        for (int i = 0; i < ENTRIES; i++) {
            comboBoxes[i].setLabel(pullDownMenuEntries[i][comboSettings[i]]);
        }
    }
}

// vim:ts=4:et
