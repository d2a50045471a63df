/*
 * Checks that the configuration dialog applies stored settings to the applet through its setters,
 * reads and changes settings by their text, disables only Save when there is no configuration, and
 * that the combo box lays out an odd width. An anonymous applet records each setter's argument in
 * applied, and the tests compare it with expected arrays. configuration() builds a Configuration
 * over an empty temporary page and keeps its TestContext, so tests can count the documents it was
 * asked to show.
 */
package com.norverio.dialogs;

import com.norverio.NorveRio;
import com.norverio.TestContext;
import com.norverio.persistent.Configuration;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConfigurationDialogTest {
  // What the dialog hands the applet, in the order of its rows.
  private int[] applied = new int[7];

  /**
   * The overrides only record their argument, so building a dialog has no effect here beyond
   * filling applied.
   */
  private NorveRio applet = new NorveRio() {
    public void setTerminalType(int type)  { applied[0] = type; }
    public void setCursorKeyType(int type) { applied[1] = type; }
    public void setBackspaceType(int type) { applied[2] = type; }
    public void setFontSize(int size)      { applied[3] = size; }
    public void setBellType(int type)      { applied[4] = type; }
    public void setClipboardType(int type) { applied[5] = type; }
    public void setVideoMode(int mode)     { applied[6] = mode; }
  };

  /**
   * Set by configuration(), so that call must come before any use of context.shown.
   */
  private TestContext context;

  private Configuration configuration() throws Exception {
    // An empty temporary file gives a file URL that serves as both URLs of the context; it is
    // removed when the JVM exits.
    File page = File.createTempFile("index", ".html");
    page.deleteOnExit();
    URL url = page.toURI().toURL();
    context = new TestContext(url, url);
    return new Configuration("NorveRio", context, url, null);
  }

  @Test
  public void appliesTheStoredSettingsAndSkipsUnknownText() throws Exception {
    Configuration configuration = configuration();
    configuration.put("PFS", "Medium");
    // "Bogus" matches no terminal type, so slot 0 is expected to stay 0 rather than fail the
    // constructor.
    configuration.put("PTT", "Bogus");
    configuration.put("PVM", "White On Black");
    configuration.put("PCK", "VT 102");
    // The constructor alone is expected to apply the stored settings; the dialog itself is not
    // kept.
    new ConfigurationDialog(applet, configuration);
    // PCK lands in slot 1, PFS in slot 3 and PVM in slot 6, where "White On Black" is expected to
    // map to REVERSE; unset rows stay 0.
    assertArrayEquals(new int[] { 0, ConfigurationDialog.VT102, 0,
                                  ConfigurationDialog.MEDIUM, 0, 0,
                                  ConfigurationDialog.REVERSE }, applied);
  }

  @Test
  public void readsAndChangesSettingsByTheirText() throws Exception {
    Configuration configuration = configuration();
    configuration.put("PBT", "Visual");
    ConfigurationDialog dialog = new ConfigurationDialog(applet, configuration);
    assertEquals(ConfigurationDialog.VISUAL,
                 dialog.getSetting(ConfigurationDialog.BELL_TYPE_KEY));
    // An unknown key and a known key with no stored value both give UNKNOWN.
    assertEquals(ConfigurationDialog.UNKNOWN, dialog.getSetting("XX"));
    assertEquals(ConfigurationDialog.UNKNOWN,
                 dialog.getSetting(ConfigurationDialog.FONT_SIZE_KEY));
    // With false the new text "Small" is stored, but context.shown stays empty, so nothing is
    // written out.
    assertTrue(dialog.changeSetting(ConfigurationDialog.FONT_SIZE_KEY,
                                    ConfigurationDialog.SMALL, false));
    assertEquals("Small", configuration.get("PFS"));
    assertTrue(context.shown.isEmpty());
    // Asking again for the value already stored gives false, even with true as the last argument.
    assertFalse(dialog.changeSetting(ConfigurationDialog.FONT_SIZE_KEY,
                                     ConfigurationDialog.SMALL, true));
    // 3 is refused as a font size.
    assertFalse(dialog.changeSetting(ConfigurationDialog.FONT_SIZE_KEY, 3, true));
    assertFalse(dialog.changeSetting("XX", 0, true));
    assertTrue(dialog.changeSetting(ConfigurationDialog.BELL_TYPE_KEY,
                                    ConfigurationDialog.FANCY, true));
    // The accepted bell change with true leads to exactly one shown document.
    assertEquals(1, context.shown.size());
  }

  @Test
  public void withoutConfigurationSaveIsDisabled() {
    // A null configuration must not reach any setter, and every slot stays 0.
    ConfigurationDialog dialog = new ConfigurationDialog(applet, null);
    assertArrayEquals(new int[7], applied);
    assertEquals(ConfigurationDialog.UNKNOWN,
                 dialog.getSetting(ConfigurationDialog.FONT_SIZE_KEY));
    assertFalse(dialog.changeSetting(ConfigurationDialog.FONT_SIZE_KEY, 1, true));
    // Component 0 of the dialog holds the buttons, and each one must be enabled except the one
    // labelled Save.
    for (Component component : ((Container) dialog.getComponent(0)).getComponents()) {
      if (component instanceof Button) {
        assertEquals(!((Button) component).getLabel().equals("Save"),
                     component.isEnabled());
      }
    }
  }

  @Test
  public void comboBoxButtonCoversAnOddWidth() {
    ComboBox comboBox = new ComboBox("Font size:");
    // With width 213 the label gets 106 (213 / 2, rounded down), and the button must reach the
    // right edge at 213, so the odd pixel is not lost.
    comboBox.reshape(0, 0, 213, 30);
    Component label  = comboBox.getComponent(0);
    Component button = comboBox.getComponent(1);
    assertEquals(106, label.bounds().width);
    assertEquals(213, button.bounds().x + button.bounds().width);
  }
}
