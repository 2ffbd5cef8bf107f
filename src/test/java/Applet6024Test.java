import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lanvifen.AdamModbus;
import lanvifen.StandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Drives the applet as its host does, against the I/O module stand-in; module stands for a
// second client that writes the module's inputs and reads back what the applet set.
class Applet6024Test {
  static AdamModbus module;
  Applet6024 applet;

  interface Job {
    void run() throws Exception;
  }

  /**
   * Runs job on the event thread and waits for it; a checked exception is wrapped so that
   * invokeAndWait rethrows it and the test fails.
   */
  static void edt(Job job) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      try {
        job.run();
      }
      catch(Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Unit 1 carries the command; the reply comes back without its carriage return, or null if the
   * transaction fails.
   */
  static String ascii(String cmd) {
    return module.ASCIITransaction(1, 10, cmd);
  }

  static void writeRegs(int index, int... values) {
    int[] bytes = new int[values.length * 2];
    for( int idx = 0; idx < values.length; idx++ ) {
      bytes[2 * idx] = values[idx] >> 8;
      bytes[2 * idx + 1] = values[idx] & 0xFF;
    }
    assertTrue(module.SendPresetMultiRegs(1, index, values.length, bytes.length, bytes));
    assertTrue(module.RecvPresetMultiRegs());
  }

  /**
   * One byte sets eight coils, low bit first. Index 1 reaches DI:0 and index 17 reaches DO:0, so
   * 0x02 at index 17 turns on DO:1 only.
   */
  static void setCoils(int index, int bits) {
    assertTrue(module.SendForceMultiCoils(1, index, 8, 1, new int[] {bits}));
    assertTrue(module.RecvForceMultiCoils());
  }

  static int readCoils(int index) {
    int[] data = new int[8];
    assertTrue(module.SendReadCoilStatus(1, index, 8));
    assertEquals(1, module.RecvReadCoilStatus(data));
    return data[0];
  }

  /**
   * The icon description carries the shown state, "0" or "1".
   */
  static String icon(AbstractButton button) {
    return ((ImageIcon)button.getIcon()).getDescription();
  }

  String ai(int ch) {
    return ((JTextField)applet.textAIs.get(ch)).getText();
  }

  JCheckBox checkBox(int ch) {
    return (JCheckBox)applet.checkBoxes.get(ch);
  }

  @BeforeAll
  static void connect() throws Exception {
    module = StandIn.connect();
  }

  // The module as at start: all AI enabled, start-up values 0, registers 0-29 and coils 0-23 0.
  @BeforeEach
  void reset() {
    assertEquals("!01", ascii("$0153F"));
    assertEquals("!01", ascii("$01D00000"));
    assertEquals("!01", ascii("$01D01000"));
    writeRegs(1, new int[30]);
    assertTrue(module.SendForceMultiCoils(1, 1, 24, 3, new int[3]));
    assertTrue(module.RecvForceMultiCoils());
  }

  void start() throws Exception {
    edt(() -> {
      applet = new Applet6024();
      applet.setStub(new AppletStub() {
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return null; }
        public URL getCodeBase() { return null; }
        public String getParameter(String name) { return "modip".equals(name) ? "127.0.0.1" : null; }
        public AppletContext getAppletContext() { return null; }
        public void appletResize(int width, int height) { }
      });
      applet.init();
      applet.start();
    });
  }

  void tick() throws Exception {
    // Calls the handler once with the timer as its source, as a timer tick would, but
    // synchronously.
    edt(() -> applet.actionPerformed(new ActionEvent(applet.timer, ActionEvent.ACTION_PERFORMED, null)));
  }

  @AfterEach
  void stop() throws Exception {
    edt(() -> applet.stop());
  }

  @Test
  void startReadsMaskRangesAndInitialValue() throws Exception {
    // Mask 35 is binary 110101, so channels 0, 2, 4 and 5 are enabled and channels 1 and 3 are
    // not. Start-up value 800 hex is 2048, which on AO 0's 0~20 mA range shows as 2048 / 4095 * 20
    // = 10.002 mA.
    assertEquals("!01", ascii("$01535"));
    assertEquals("!01", ascii("$01D00800"));
    start();
    boolean[] enabled = {true, false, true, false, true, true};
    for( int ch = 0; ch < 6; ch++ )
      assertEquals(enabled[ch], checkBox(ch).isSelected());
    assertEquals("0.000 mA", applet.jTextFieldOutAO.getText());
    assertEquals("10.002 mA", applet.jTextFieldInitAO.getText());
    assertEquals("0", icon(applet.jButtonDI0));
    assertEquals("0", icon(applet.jButtonDO1));
    assertTrue(applet.timer.isRunning());
  }

  @Test
  void inputTickShowsValuesStatesAndDI() throws Exception {
    // Mask 1F disables channel 5, which shows a blank. Raw 0x8000 shows mid-range 12.000 mA, and
    // full scale 0xFFFF shows 10.000 V on channel 1 and 20.000 mA on channel 2. State codes 1 and
    // 2 replace the values of channels 3 and 4 with Over(H) and Over(L).
    assertEquals("!01", ascii("$0151F"));
    writeRegs(1, 0x8000, 0xFFFF, 0xFFFF, 0x1234, 0x1234, 0x1234);
    writeRegs(21, 0, 0, 0, 1, 2, 0);
    setCoils(1, 0x01);
    start();
    tick();
    String[] shown = {"12.000 mA", "10.000 V", "20.000 mA", "Over(H)", "Over(L)", " "};
    for( int ch = 0; ch < 6; ch++ )
      assertEquals(shown[ch], ai(ch));
    assertEquals("1", icon(applet.jButtonDI0));
    assertEquals("0", icon(applet.jButtonDI1));

    writeRegs(24, 3);
    setCoils(1, 0x02);
    tick();
    assertEquals("Invalid(R)", ai(3));
    assertEquals("0", icon(applet.jButtonDI0));
    assertEquals("1", icon(applet.jButtonDI1));
  }

  @Test
  void updateSetsTheEnableMask() throws Exception {
    start();
    edt(() -> {
      checkBox(1).setSelected(false);
      applet.jButtonUpdate.doClick();
    });
    // Unchecking channel 1 clears bit 0x02, so the mask reads back as 3F - 02 = 3D.
    assertEquals("!013D", ascii("$016"));
    assertFalse(checkBox(1).isSelected());
    assertTrue(checkBox(2).isSelected());
    assertEquals(0, applet.inputEnabled[1]);
  }

  @Test
  void outputTickShowsCurrentValueAndDO() throws Exception {
    start();
    // Index 11 is AO 0's raw register; 4095 is full scale, which shows as 20.000 mA once tab 1 is
    // selected.
    writeRegs(11, 4095);
    setCoils(17, 0x02);
    edt(() -> applet.jTabbedPane1.setSelectedIndex(1));
    tick();
    assertEquals("20.000 mA", applet.jTextFieldCurAO.getText());
    assertEquals("0", icon(applet.jButtonDO0));
    assertEquals("1", icon(applet.jButtonDO1));
  }

  @Test
  void choosingAO1ShowsItsVoltRange() throws Exception {
    start();
    edt(() -> applet.jRadioButtonAO1.doClick());
    assertEquals("0.000 V", applet.jTextFieldOutAO.getText());
    assertEquals("0.000 V", applet.jTextFieldCurAO.getText());
    assertEquals(" V", applet.jLabelUnit.getText());
    assertEquals("0", ((JLabel)applet.jSlider1.getLabelTable().get(0)).getText());
    assertEquals("5", ((JLabel)applet.jSlider1.getLabelTable().get(2047)).getText());
    assertEquals("10", ((JLabel)applet.jSlider1.getLabelTable().get(4095)).getText());
  }

  @Test
  void sliderButtonsStepAndStopAtZero() throws Exception {
    start();
    edt(() -> {
      // RR and R together raise the slider from 0 to 11, and 11 / 4095 * 20 = 0.054 mA. The later
      // steps would go below zero, but the value stops at 0.
      applet.jButtonRR.doClick();
      applet.jButtonR.doClick();
    });
    assertEquals(11, applet.jSlider1.getValue());
    assertEquals("0.054 mA", applet.jTextFieldOutAO.getText());
    edt(() -> {
      applet.jButtonL.doClick();
      applet.jButtonLL.doClick();
      applet.jButtonLL.doClick();
    });
    assertEquals(0, applet.jSlider1.getValue());
    assertEquals("0.000 mA", applet.jTextFieldOutAO.getText());
  }

  // The command carries a decimal point under a locale whose separator is a comma.
  @Test
  void outputWritesTheSliderValue() throws Exception {
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      start();
      edt(() -> {
        applet.jSlider1.setValue(2048);
        applet.jButtonOutput.doClick();
      });
    }
    finally {
      Locale.setDefault(locale);
    }
    assertEquals("10.002 mA", applet.jTextFieldCurAO.getText());
    int[] data = new int[4];
    assertTrue(module.SendReadHoldingRegs(1, 11, 1));
    assertEquals(2, module.RecvReadHoldingRegs(data));
    assertEquals(2048, data[0] * 256 + data[1]);
  }

  @Test
  void setAsInitialWritesTheStartUpValue() throws Exception {
    start();
    edt(() -> {
      // 4096 lies past the slider's top, and the slider model clamps it to the maximum, so the
      // stored start-up value is FFF, that is 4095, shown as 20.000 mA.
      applet.jSlider1.setValue(4096);
      applet.jButtonSetInit.doClick();
    });
    assertEquals("!01FFF", ascii("$01D00"));
    assertEquals("20.000 mA", applet.jTextFieldInitAO.getText());
  }

  @Test
  void doButtonTogglesTheCoil() throws Exception {
    start();
    edt(() -> applet.jButtonDO0.doClick());
    assertEquals(0x01, readCoils(17));
    assertEquals("1", icon(applet.jButtonDO0));
    edt(() -> applet.jButtonDO0.doClick());
    assertEquals(0x00, readCoils(17));
  }

  @Test
  void stopEndsPollingAndCloses() throws Exception {
    start();
    edt(() -> applet.stop());
    assertFalse(applet.timer.isRunning());
    assertNull(applet.client.ClientSocket());
  }

  // A tick whose transactions fail shows its dialogs, which the dismisser closes, and ends polling.
  @Test
  void failedTickEndsPolling() throws Exception {
    start();
    tick();
    assertTrue(applet.timer.isRunning());
    // After the output is shut down, sends on the applet's socket fail. The modal dialogs run a
    // nested event loop that keeps this Swing timer firing, so the timer disposes the dialogs and
    // the tick can return.
    applet.client.ClientSocket().shutdownOutput();
    Timer dismisser = new Timer(100, e -> {
      for( Window window : Window.getWindows() )
        if( window instanceof JDialog && window.isShowing() )
          window.dispose();
    });
    dismisser.start();
    tick();
    dismisser.stop();
    assertFalse(applet.timer.isRunning());
  }

  // No range of the stand-in is 4~20 mA on an AO, so its scales are tested by calling them.
  @Test
  void fourToTwentyMilliampOutputScale() throws Exception {
    start();
    edt(() -> {
      applet.outputRange[0] = 1;
      applet.jSlider1.setValue(2048);
    });
    assertEquals("12.000 mA", applet.jTextFieldOutAO.getText());
    assertEquals("4.000 mA", applet.RawAOToFloatStr(0, 0));
    assertEquals("20.000 mA", applet.RawAOToFloatStr(0, 4095));
  }
}
