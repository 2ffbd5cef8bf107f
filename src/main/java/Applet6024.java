/*
 * An applet polls a remote I/O module over Modbus TCP and lets the user view and set its analog
 * and digital channels. jbInit builds two tabs and registers the applet as the listener for every
 * control. start() connects, reads the AI and AO range codes and the AI enable mask, then starts a
 * 500 ms timer. Each timer tick polls either the AI and DI values or the AO and DO values,
 * depending on the selected tab. Button and slider events stop the timer, send ASCII or Modbus
 * requests through the shared modbus object, and restart the timer. Many controls are kept in sync
 * by reading back from the device after each write.
 */
import lanvifen.AdamModbus;
import lanvifen.AdamTCPClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Range codes from the device and the enable mask are cached in the int arrays; conversion and
 * display methods read them rather than asking the device each time.
 */
public class Applet6024 extends JApplet implements ActionListener, ChangeListener {
  /**
   * Never set to true in this class, so the two-argument getParameter reads applet parameters and
   * not system properties.
   */
  boolean isStandalone = false;

  /**
   * Range code per AO channel, indexed 0 or 1, filled by RefreshAO_Range; 0 and 1 select the two
   * mA scales and any other value selects the volt scale.
   */
  int[] outputRange = new int[2];

  /**
   * 1 when AI channel i is enabled in the mask last read by RefreshAI_Status, else 0;
   * RefreshAI_Value blanks disabled channels.
   */
  int inputEnabled[] = new int[6];
  /**
   * Raw range code per AI channel from RefreshAI_Range; RawAIToFloatStr checks it against 0x07 and
   * 0x08 and treats every other code, including the initial 0, as 0~20 mA.
   */
  int inputRange[] = new int[6];
  
  String ip = null;
  /**
   * Stays null if start() fails to connect; stop() checks for that before disconnecting.
   */
  AdamTCPClient client = null;
  AdamModbus modbus = null;
  /**
   * Created in jbInit but started only after a successful connect; the event handlers do nothing
   * while it is not running.
   */
  Timer timer;

  ButtonGroup radioGroup = new ButtonGroup();
  /**
   * Holds the six channel check boxes in channel order, so element i is CH:i; filled in jbInit and
   * indexed by the AI status methods.
   */
  Vector checkBoxes = new Vector();
  /**
   * Holds the six AI value fields in the same channel order as checkBoxes.
   */
  Vector textAIs = new Vector();

  ImageIcon onIcon = null, offIcon = null;
  ImageIcon updateIcon = null;
  ImageIcon LIcon = null, LLIcon = null;
  ImageIcon RIcon = null, RRIcon = null;

  JPanel jPanel1 = new JPanel();
  JPanel jPanelInput = new JPanel();
  JPanel jPanelOutput = new JPanel();
  Border border1;
  Border border2;
  Border border3;
  String  nameInput = new String("Input");
  String  nameOutput = new String("Output");
  TitledBorder titledBorder1;
  JTabbedPane jTabbedPane1 = new JTabbedPane();
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  Border border4;
  TitledBorder titledBorder2;
  JCheckBox jCheckBox1 = new JCheckBox();
  JCheckBox jCheckBox2 = new JCheckBox();
  JCheckBox jCheckBox3 = new JCheckBox();
  JTextField jTextField1 = new JTextField();
  JTextField jTextField2 = new JTextField();
  JTextField jTextField3 = new JTextField();
  JCheckBox jCheckBox4 = new JCheckBox();
  JCheckBox jCheckBox5 = new JCheckBox();
  JCheckBox jCheckBox6 = new JCheckBox();
  JTextField jTextField4 = new JTextField();
  JTextField jTextField5 = new JTextField();
  JTextField jTextField6 = new JTextField();
  JButton jButtonUpdate = new JButton();
  JPanel jPanel3 = new JPanel();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  Border border5;
  TitledBorder titledBorder3;
  JButton jButtonDI0 = new JButton();
  JButton jButtonDI1 = new JButton();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JPanel jPanel4 = new JPanel();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  JLabel jLabel5 = new JLabel();
  JTextField jTextFieldCurAO = new JTextField();
  JTextField jTextFieldOutAO = new JTextField();
  JTextField jTextFieldInitAO = new JTextField();
  JSlider jSlider1 = new JSlider();
  JButton jButtonLL = new JButton();
  JButton jButtonL = new JButton();
  JButton jButtonR = new JButton();
  JButton jButtonRR = new JButton();
  JButton jButtonOutput = new JButton();
  JButton jButtonSetInit = new JButton();
  Border border6;
  TitledBorder titledBorder4;
  JRadioButton jRadioButtonAO0 = new JRadioButton();
  JRadioButton jRadioButtonAO1 = new JRadioButton();
  JPanel jPanel5 = new JPanel();
  Border border7;
  TitledBorder titledBorder5;
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  JLabel jLabel6 = new JLabel();
  JButton jButtonDO0 = new JButton();
  JLabel jLabel7 = new JLabel();
  JButton jButtonDO1 = new JButton();
  JLabel jLabelUnit = new JLabel();

  //Get a parameter value
  public String getParameter(String key, String def) {
    // With isStandalone false this returns the applet parameter, or def when the parameter is
    // absent.
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }

  //Construct the applet
  public Applet6024() {
  }
  //Initialize the applet
  public void init() {
    // Any exception from building the UI is only printed, so the applet can keep running with a
    // partly built interface.
    try  {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception {
    // createAppletImageIcon returns null when an image cannot be read.
    onIcon = createAppletImageIcon("images/on.gif", "On Icon");
    offIcon = createAppletImageIcon("images/off.gif", "Off Icon");
    updateIcon = createAppletImageIcon("images/update.gif", "Update Icon");
    LIcon = createAppletImageIcon("images/left.gif", "Left Icon");
    LLIcon = createAppletImageIcon("images/leftleft.gif", "Left-Left Icon");
    RIcon = createAppletImageIcon("images/right.gif", "Right Icon");
    RRIcon = createAppletImageIcon("images/rightright.gif", "Right-Right Icon");

    // UpdateDO_status reads these descriptions back from the DO button icon to tell whether the
    // coil is currently on ("1") or off ("0").
    onIcon.setDescription("1");
    offIcon.setDescription("0");

    border1 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
    border2 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
    border3 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
    titledBorder1 = new TitledBorder(border1,"Adam-6024 12-Channel Universal I/O Module");
    border4 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
    titledBorder2 = new TitledBorder(border4,"Channel Enable/Disable");
    border5 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
    titledBorder3 = new TitledBorder(border5,"DI Status");
    border6 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
    titledBorder4 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140)),"AO: Data Area");
    border7 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
    titledBorder5 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140)),"DO Status");
    // Controls are configured first, then placed in the panels, then wired to listeners, and the
    // timer is created last.
    this.setSize(new Dimension(480, 333));
    jPanel1.setBorder(titledBorder1);
    jPanel1.setLayout(borderLayout1);
    jTabbedPane1.setToolTipText("");
    jPanelInput.setLayout(borderLayout2);
    jPanelOutput.setLayout(borderLayout3);
    jPanel2.setLayout(gridBagLayout1);
    jPanel2.setBorder(titledBorder2);
    jPanel2.setPreferredSize(new Dimension(418, 185));
    jCheckBox1.setText("CH:0");
    jTextField1.setBackground(Color.green);
    jTextField1.setForeground(Color.red);
    jTextField1.setEditable(false);
    jTextField2.setBackground(Color.green);
    jTextField2.setForeground(Color.red);
    jTextField2.setEditable(false);
    jTextField3.setBackground(Color.green);
    jTextField3.setForeground(Color.red);
    jTextField3.setEditable(false);
    jTextField4.setBackground(Color.green);
    jTextField4.setForeground(Color.red);
    jTextField4.setEditable(false);
    jTextField5.setBackground(Color.green);
    jTextField5.setForeground(Color.red);
    jTextField5.setEditable(false);
    jTextField6.setBackground(Color.green);
    jTextField6.setForeground(Color.red);
    jTextField6.setEditable(false);
    jButtonUpdate.setActionCommand("AIUpdate");
    jTextFieldCurAO.setBackground(Color.green);
    jTextFieldCurAO.setForeground(Color.red);
    jTextFieldOutAO.setBackground(SystemColor.menu);
    jTextFieldInitAO.setBackground(SystemColor.menu);
    // Check boxes and text fields are added in CH:0 to CH:5 order, and every AI method relies on
    // list index equalling channel number.
    checkBoxes.add(jCheckBox1);
    jCheckBox2.setText("CH:1");
    checkBoxes.add(jCheckBox2);
    jCheckBox3.setText("CH:2");
    checkBoxes.add(jCheckBox3);
    jTextField1.setPreferredSize(new Dimension(60, 23));
    jTextField1.setText("******");
    textAIs.add(jTextField1);
    jTextField2.setPreferredSize(new Dimension(60, 23));
    jTextField2.setText("******");
    textAIs.add(jTextField2);
    jTextField3.setPreferredSize(new Dimension(60, 23));
    jTextField3.setText("******");
    textAIs.add(jTextField3);
    jCheckBox4.setText("CH:3");
    checkBoxes.add(jCheckBox4);
    jCheckBox5.setText("CH:4");
    checkBoxes.add(jCheckBox5);
    jCheckBox6.setText("CH:5");
    checkBoxes.add(jCheckBox6);
    jTextField4.setPreferredSize(new Dimension(60, 23));
    jTextField4.setText("******");
    textAIs.add(jTextField4);
    jTextField5.setPreferredSize(new Dimension(60, 23));
    jTextField5.setText("******");
    textAIs.add(jTextField5);
    jTextField6.setPreferredSize(new Dimension(60, 23));
    jTextField6.setText("******");
    textAIs.add(jTextField6);
    jButtonUpdate.setPreferredSize(new Dimension(100, 29));
    jButtonUpdate.setHorizontalTextPosition(SwingConstants.RIGHT);
    jButtonUpdate.setIcon(updateIcon);
    jButtonUpdate.setText("Update");
    jPanel3.setLayout(gridBagLayout2);
    jPanel3.setBorder(titledBorder3);
    jLabel1.setMaximumSize(new Dimension(28, 19));
    jLabel1.setMinimumSize(new Dimension(28, 19));
    jLabel1.setPreferredSize(new Dimension(28, 19));
    jLabel1.setText("DI:0");
    jLabel2.setMaximumSize(new Dimension(28, 19));
    jLabel2.setMinimumSize(new Dimension(28, 19));
    jLabel2.setPreferredSize(new Dimension(28, 19));
    jLabel2.setText("DI:1");
    jButtonDI0.setMaximumSize(new Dimension(25, 25));
    jButtonDI0.setMinimumSize(new Dimension(25, 25));
    jButtonDI0.setPreferredSize(new Dimension(25, 25));
    jButtonDI0.setIcon(offIcon);
    jButtonDI1.setMaximumSize(new Dimension(25, 25));
    jButtonDI1.setMinimumSize(new Dimension(25, 25));
    jButtonDI1.setPreferredSize(new Dimension(25, 25));
    jButtonDI1.setIcon(offIcon);
    jPanel4.setLayout(gridBagLayout3);
    jLabel3.setText("Current value:");
    jLabel4.setText("Output value:");
    jLabel5.setText("Initial value:");
    jTextFieldCurAO.setPreferredSize(new Dimension(60, 23));
    jTextFieldCurAO.setEditable(false);
    jTextFieldCurAO.setText("******");
    jTextFieldOutAO.setPreferredSize(new Dimension(60, 23));
    jTextFieldOutAO.setEditable(false);
    jTextFieldOutAO.setText("******");
    jTextFieldInitAO.setPreferredSize(new Dimension(60, 23));
    jTextFieldInitAO.setEditable(false);
    jTextFieldInitAO.setText("******");
    jButtonLL.setMaximumSize(new Dimension(30, 30));
    jButtonLL.setMinimumSize(new Dimension(30, 30));
    jButtonLL.setPreferredSize(new Dimension(30, 30));
    jButtonLL.setActionCommand("SlideLeftLeft");
    jButtonLL.setIcon(LLIcon);
    jButtonL.setMaximumSize(new Dimension(30, 30));
    jButtonL.setMinimumSize(new Dimension(30, 30));
    jButtonL.setPreferredSize(new Dimension(30, 30));
    jButtonL.setActionCommand("SlideLeft");
    jButtonL.setIcon(LIcon);
    jButtonR.setMaximumSize(new Dimension(30, 30));
    jButtonR.setMinimumSize(new Dimension(30, 30));
    jButtonR.setPreferredSize(new Dimension(30, 30));
    jButtonR.setActionCommand("SlideRight");
    jButtonR.setIcon(RIcon);
    jButtonRR.setMaximumSize(new Dimension(30, 30));
    jButtonRR.setMinimumSize(new Dimension(30, 30));
    jButtonRR.setPreferredSize(new Dimension(30, 30));
    jButtonRR.setActionCommand("SlideRightRight");
    jButtonRR.setIcon(RRIcon);
    jButtonOutput.setPreferredSize(new Dimension(110, 29));
    jButtonOutput.setActionCommand("OutputAO");
    jButtonOutput.setText("Output");
    jButtonSetInit.setPreferredSize(new Dimension(110, 29));
    jButtonSetInit.setActionCommand("SetInitial");
    jButtonSetInit.setText("Set as initial");
    jPanel4.setBorder(titledBorder4);
    jRadioButtonAO0.setSelected(true);
    jRadioButtonAO0.setText("AO:0");
    jRadioButtonAO0.setActionCommand("AO0");
    jRadioButtonAO1.setText("AO:1");
    jRadioButtonAO1.setActionCommand("AO1");
    jPanel5.setBorder(titledBorder5);
    jPanel5.setPreferredSize(new Dimension(228, 78));
    jPanel5.setLayout(gridBagLayout4);
    jLabel6.setText("DO:0");
    jButtonDO0.setMaximumSize(new Dimension(25, 25));
    jButtonDO0.setMinimumSize(new Dimension(25, 25));
    jButtonDO0.setPreferredSize(new Dimension(25, 25));
    jButtonDO0.setActionCommand("SetDO0");
    jButtonDO0.setIcon(offIcon);
    jLabel7.setText("DO:1");
    jButtonDO1.setMaximumSize(new Dimension(25, 25));
    jButtonDO1.setMinimumSize(new Dimension(25, 25));
    jButtonDO1.setPreferredSize(new Dimension(25, 25));
    jButtonDO1.setActionCommand("SetDO1");
    jButtonDO1.setIcon(offIcon);
    // The slider runs from 0 to 4096, with minor ticks every 256 and major ticks every 512; its
    // labels come later from Paint_Slider_Label once the AO range is known.
    jSlider1.setMinorTickSpacing(256);
    jSlider1.setMajorTickSpacing(512);
    jSlider1.setValue(0);
    jSlider1.setPaintTicks(true);
    jSlider1.setMaximum(4096);
    jSlider1.setForeground(Color.black);
    jSlider1.setFont(new Font("Dialog", 0, 12));
    jLabelUnit.setMaximumSize(new Dimension(20, 20));
    jLabelUnit.setMinimumSize(new Dimension(20, 20));
    jLabelUnit.setPreferredSize(new Dimension(20, 20));
    jLabelUnit.setText("mA");

    // Tab 0 is the input tab and tab 1 the output tab; the timer handler chooses what to poll by
    // this index.
    getContentPane().add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jTabbedPane1, BorderLayout.CENTER);
    jPanelInput.setBorder(border2);
    jPanelOutput.setBorder(border3);
    jTabbedPane1.addTab(nameInput, jPanelInput);
    jPanelInput.add(jPanel2, BorderLayout.NORTH);
    jPanel2.add(jCheckBox1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jCheckBox2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jCheckBox3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jTextField1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 30, 0));
    jPanel2.add(jTextField2, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 30, 0));
    jPanel2.add(jTextField3, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 30, 0));
    jPanel2.add(jCheckBox4, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
    jPanel2.add(jCheckBox5, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
    jPanel2.add(jCheckBox6, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
    jPanel2.add(jTextField4, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 30, 0));
    jPanel2.add(jTextField5, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 30, 0));
    jPanel2.add(jTextField6, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 30, 0));
    jPanel2.add(jButtonUpdate, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 30, 10, 0), 0, 0));
    jPanelInput.add(jPanel3, BorderLayout.CENTER);
    jPanel3.add(jButtonDI0, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 25, 25));
    jPanel3.add(jButtonDI1, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 25, 25));
    jPanel3.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanel3.add(jLabel2, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
    jTabbedPane1.addTab(nameOutput, jPanelOutput);
    jPanelOutput.add(jPanel4, BorderLayout.NORTH);
    jPanel4.add(jLabel3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jTextFieldCurAO, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 30, 0));
    jPanel4.add(jTextFieldOutAO, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 30, 0));
    jPanel4.add(jTextFieldInitAO, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 10, 20), 30, 0));
    jPanel4.add(jSlider1, new GridBagConstraints(2, 1, 4, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), -22, 0));
    jPanel4.add(jButtonOutput, new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
    jPanel4.add(jButtonR, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jButtonSetInit, new GridBagConstraints(4, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
    jPanel4.add(jButtonL, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jButtonLL, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 50, 0, 0), 0, 0));
    jPanel4.add(jLabel5, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
    jPanel4.add(jLabel4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jRadioButtonAO0, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jRadioButtonAO1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jButtonRR, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 30), 0, 0));
    jPanel4.add(jLabelUnit, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelOutput.add(jPanel5, BorderLayout.CENTER);
    jPanel5.add(jLabel6, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanel5.add(jButtonDO0, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 25, 25));
    jPanel5.add(jLabel7, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
    jPanel5.add(jButtonDO1, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 25, 25));

    // Grouping the radio buttons makes AO:0 and AO:1 mutually exclusive, so isSelected on AO:0
    // alone decides the active channel everywhere.
    radioGroup.add(jRadioButtonAO0);
    radioGroup.add(jRadioButtonAO1);

    // The applet handles every event itself and tells the sources apart by action command, or by
    // source for slider and tab changes.
    jButtonUpdate.addActionListener(this);
    jRadioButtonAO0.addActionListener(this);
    jRadioButtonAO1.addActionListener(this);
    jSlider1.addChangeListener(this);
    jTabbedPane1.addChangeListener(this);
    jButtonLL.addActionListener(this);
    jButtonL.addActionListener(this);
    jButtonR.addActionListener(this);
    jButtonRR.addActionListener(this);
    jButtonOutput.addActionListener(this);
    jButtonSetInit.addActionListener(this);
    jButtonDO0.addActionListener(this);
    jButtonDO1.addActionListener(this);

    // A Timer has a null action command unless one is set, so its ticks fall through to the
    // instanceof Timer branch of actionPerformed.
    timer = new Timer( 500, this );
  }
  //Start the applet
  public void start() {
    // Uses the one-argument getParameter, so no default applies and a missing "modip" parameter
    // leaves ip null.
    ip = getParameter("modip");
    client = new AdamTCPClient();
    // Port 502 is the standard Modbus TCP port.
    if(client.Connect(ip, 502)) {
		System.out.println("Connect to ["+ip+"]");
      // Every later read and write goes through this object over the socket that client holds.
      modbus = new AdamModbus(client.ClientSocket());
      // Read AI range
      RefreshAI_Range();
      // Range reads must come before the AO output and initial-value displays, because those
      // format values by outputRange.
      RefreshAI_Status();
      RefreshAO_Range();
      RefreshAO_Output();
      RefreshAO_Init();
      // The timer starts only after the first reads, and starting it is what lets actionPerformed
      // and stateChanged act. A failed read has called stop(), which closed the socket, and then
      // the timer stays stopped.
      if( client.ClientSocket() != null )
        timer.start();
    }
    else {
      // The timer is never started on this path, so all later UI events are ignored.
      JOptionPane.showMessageDialog(this, "Failed to connect to [" + ip + "]", "TCP Error", JOptionPane.ERROR_MESSAGE);
      client = null;
    }
  }
  //Stop the applet
  public void stop() {
    // Also called by every refresh or send method when a transaction fails.
    timer.stop();
    if( client != null )
      client.Disconnect();
  }
  //Destroy the applet
  public void destroy() {
  }
  //Get Applet information
  public String getAppletInfo() {
    return "Applet Information";
  }
  //Get parameter info
  public String[][] getParameterInfo() {
    return null;
  }

  //switch AO channel
  //update AO output\initial values & slider label
  //refresh DO coil every timer action
  public void actionPerformed(ActionEvent e) {
    // Events that arrive while the timer is stopped are dropped, such as those before a successful
    // connect.
    if( !timer.isRunning() ) return;
    // Stopping the timer here also makes stateChanged return early when the slider is moved below,
    // so each slide branch calls UpdateAO_Output itself to refresh the text.
    timer.stop();

    String cmd = e.getActionCommand();
    if( "SlideLeftLeft".equals(cmd) ) {
      // JSlider clamps to its range, so a value of 5 stepped by -10 becomes 0 and not -5.
      jSlider1.setValue( jSlider1.getValue() - 10 );
      UpdateAO_Output();
    }
    else if( "SlideLeft".equals(cmd) ) {
      jSlider1.setValue( jSlider1.getValue() - 1 );
      UpdateAO_Output();
    }
    else if( "SlideRight".equals(cmd) ) {
      jSlider1.setValue( jSlider1.getValue() + 1 );
      UpdateAO_Output();
    }
    else if( "SlideRightRight".equals(cmd) ) {
      jSlider1.setValue( jSlider1.getValue() + 10 );
      UpdateAO_Output();
    }
    else if( "AO0".equals(cmd) ) {
      // Switching the AO channel re-reads its current value and initial value; the output text is
      // reset to the new channel's range minimum, and the slider labels are repainted.
      RefreshAO_Current();
      RefreshAO_Output();
      RefreshAO_Init();
    }
    else if( "AO1".equals(cmd) ) {
      RefreshAO_Current();
      RefreshAO_Output();
      RefreshAO_Init();
    }
    else if( "OutputAO".equals(cmd) ) {
      // Sends the slider position as an output value; the result is then shown by reading the
      // current value back.
      SendAO_Output();
    }
    else if( "SetInitial".equals(cmd) ) {
      SendAO_Init();
    }
    else if( "SetDO0".equals(cmd) ) {
      // Toggles the coil and reads the DO state back.
      UpdateDO_status(0);
    }
    else if( "SetDO1".equals(cmd) ) {
      UpdateDO_status(1);
    }
    else if( "AIUpdate".equals(cmd) ) {
      // Writes the check-box mask to the device and reads it back, then re-reads the ranges,
      // because a channel's range can change what its raw values mean.
      UpdateAI_Status();
      RefreshAI_Range();         // re-read AI range
    }
    else if( e.getSource() instanceof Timer ) {
      if( jTabbedPane1.getSelectedIndex() == 0 ) {
        RefreshAI_Value();
        RefreshDI_Status();
      }
      else {
        RefreshAO_Current();
        RefreshDO_Status();
      }
    }

    // restart begins a fresh 500 ms delay, so the next poll comes a full interval after this event
    // was handled; after a failed transaction stop() has closed the socket, and polling ends.
    if( client.ClientSocket() != null )
      timer.restart();
  }

  //slider moved ==> update AO output value text
  public void stateChanged(ChangeEvent e) {
    // Same guard as actionPerformed: changes are ignored while the timer is stopped, including
    // slider changes made inside actionPerformed.
    if( !timer.isRunning() ) return;
    timer.stop();

    if( e.getSource() == jSlider1 ) {
      UpdateAO_Output();
    }
    else if( e.getSource() == jTabbedPane1 ) {
      // A tab switch needs no immediate work, because the next timer tick polls whichever tab is
      // then selected.
      if( jTabbedPane1.getSelectedIndex() == 0 ) {}
    }
    timer.restart();
  }

  /**
   * Labels the slider ends and middle in the units of the selected AO channel's range and sets the
   * unit label; it is called from RefreshAO_Output whenever the channel or range display is reset.
   */
  public void Paint_Slider_Label() {
    int index;
    if( jRadioButtonAO0.isSelected() )
      index = 0;
    else
      index = 1;

    int low,mid,high;
    // Example: code 1 gives labels 4, 12 and 20 with unit mA, while any code other than 0 or 1
    // gives 0, 5 and 10 with unit V.
    if( outputRange[index] == 0 ) { // 0~20 mA
      low = 0;
      mid = 10;
      high = 20;
      jLabelUnit.setText("mA");
    }
    else if( outputRange[index] == 1 ) {          // 4~20 mA
      low = 4;
      mid = 12;
      high = 20;
      jLabelUnit.setText("mA");
    }
    else {                                        // 0~10 V
      low = 0;
      mid = 5;
      high = 10;
      jLabelUnit.setText(" V");
    }

    // Labels sit at slider positions 0, 2047 and 4095; a label table replaces the default numeric
    // labels.
    Hashtable labels = new Hashtable();
    labels.put( new Integer( 0 ), new JLabel(new Integer(low).toString()) );
    labels.put( new Integer( 2047 ), new JLabel(new Integer(mid).toString()) );
    labels.put( new Integer( 4095 ), new JLabel(new Integer(high).toString()) );
    jSlider1.setLabelTable( labels );
    jSlider1.setPaintLabels(true);
  }

  //float to N point decimal string
  public String FloatToString( float f, int fraction ) {
    // The decimal separator is always a point, whatever the default locale, as the module's
    // commands need it; minimum and maximum digits are both set, so 5 with fraction 3 becomes
    // "5.000".
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    nf.setMaximumFractionDigits( fraction );
    nf.setMinimumFractionDigits( fraction );
    String str = nf.format( f );

    return str;
  }

  //raw data of AI in --> float string (with unit)
  public String RawAIToFloatStr(int iIdx, int rawVal) {
    float tmpF;
    String unit;

    // Converts a 16-bit raw AI value using the channel's cached range code. For example, code 0x07
    // with raw 0x8000 gives 4 + 32768/65535 × 16 ≈ 12.000, shown as "12.000 mA".
    if(inputRange[iIdx] == 0x07) {           // 4~20 mA
      tmpF = 4 + (float)(rawVal)/0xFFFF * 16;
      unit = new String(" mA");
    }
    else if(inputRange[iIdx] == 0x08) {      // -10~10 V
      // Code 0x08 maps raw 0 to -10.000 V and raw 0xFFFF to 10.000 V.
      tmpF = -10 + (float)(rawVal)/0xFFFF * 20;
      unit = new String(" V");
    }
    else {                                   // 0~20 mA
      // Any other code is scaled to 0~20 mA, so raw 0xFFFF gives "20.000 mA".
      tmpF = (float)(rawVal)/0xFFFF * 20;
      unit = new String(" mA");
    }

    return (FloatToString(tmpF, 3)) + (unit);

  }

  //raw data of AO in --> float string (with unit)
  public String RawAOToFloatStr(int iIdx, int rawVal) {
    float tmpF;
    String unit;

    // AO raw values use a 12-bit scale. Code 0 with raw 4095 gives 20.000 mA, and code 1 with raw
    // 2047 gives 4 + 2047/4095 × 16 ≈ 11.998 mA.
    if(outputRange[iIdx] == 0x00) {          // 0~20 mA
      tmpF = (float)(rawVal)/4095 * 20;
      unit = new String(" mA");
    }
    else if(outputRange[iIdx] == 0x01) {     // 4~20 mA
      tmpF = 4 + (float)(rawVal)/0xFFF * 16;
      unit = new String(" mA");
    }
    else {                                   // 0~10 V
      // Any code other than 0 or 1 is treated as 0~10 V, so raw 0xFFF gives 10.000 V.
      tmpF = (float)(rawVal)/0xFFF * 10;
      unit = new String(" V");
    }

    return (FloatToString(tmpF, 3)) + (unit);
  }

  //Read AI range
  //Update inputRange[] array
  public void RefreshAI_Range() {
    // Only rangeVal[0] is used; it receives the value decoded from two hex characters of the
    // reply.
    int rangeVal[] = new int[2];
    String result = new String("1");
    int index;
    String cmd;
    String aiCmdBase = new String("$01B0");
    String rangeStr;

    for( index=0; index<6; index++ ) {
      // Builds "$01B0" followed by the channel number, "$01B00" to "$01B05", one request per AI
      // channel.
      cmd = aiCmdBase + index;
      result = modbus.ASCIITransaction(1, 10, cmd);
      // On failure the loop stops after stop(), so channels not yet read keep their earlier codes,
      // which are 0 on the first call.
      if( result == null ) {
        JOptionPane.showMessageDialog(this, "Read AI range failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
        stop();
        break;
      }

      // Characters 3 and 4 of the reply hold the range code as two hex digits.
      rangeStr = result.substring(3,5);
      modbus.HexToRTU(rangeStr,rangeVal);
      inputRange[index] = rangeVal[0];
    }
  }

  //Read AO range
  //Update AO-range array
  public void RefreshAO_Range() {
    int rangeVal[] = new int[2];
    String result = new String("1");
    int index;
    String aoCmdBase = new String("$01C0");
    String rangeStr;

    // Same scheme as the AI ranges with base "$01C0", for the two AO channels: "$01C00" and
    // "$01C01".
    for( index=0; index<2; index++ ) {
      result = modbus.ASCIITransaction(1, 10, aoCmdBase + index);
      if( result == null ) {
        JOptionPane.showMessageDialog(this, "Read AO range failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
        stop();
        break;
      }

      rangeStr = result.substring(3,5);
      modbus.HexToRTU(rangeStr,rangeVal);
      outputRange[index] = rangeVal[0];
    }
  }

  //Get CheckBox ==> AI status & send modbus command
  public void UpdateAI_Status() {
    // Builds the enable mask from the check boxes, bit i for CH:i. For example, CH:0 and CH:2
    // checked give 1 + 4 = 5.
    int STW[] = new int[2];
    String result = new String("1");
    String cmd = new String("$015");

    STW[0] = 0;
    for( int index=0; index<6; index++ ) {
      JCheckBox chkBox = (JCheckBox)checkBoxes.get(index);
      if( chkBox.isSelected() )
        STW[0] += (1 << index);
    }

    // The mask is hex-encoded by RTUToHex and appended to the "$015" command.
    cmd += modbus.RTUToHex(STW,1);
    result = modbus.ASCIITransaction(1, 10, cmd);
    // A successful write is read back, so the check boxes and inputEnabled reflect what the device
    // reports and not only what was sent.
    if( result != null )	
      RefreshAI_Status();
    else {
      JOptionPane.showMessageDialog(this, "Set AI status failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //Read analog input status
  //Update status array
  public void RefreshAI_Status() {
    // Sends "$016", reads two hex characters from the reply and turns each bit of the mask into
    // inputEnabled and a check-box state.
    int STW[] = new int[2];
    String result = new String("1");
    String cmd = new String("$016");
    String statusStr;

    result = modbus.ASCIITransaction(1, 10, cmd);
    if( result != null ) {
      // As with the range replies, the mask is in characters 3 and 4.
      statusStr = result.substring(3,5);
      modbus.HexToRTU(statusStr,STW);

      for( int index=0; index<6; index++ ) {
        JCheckBox chkBox = (JCheckBox)checkBoxes.get(index);
        if( (STW[0] & (1<<index)) != 0 )
          inputEnabled[index] = 1;
        else
          inputEnabled[index] = 0;
        chkBox.setSelected( inputEnabled[index] == 1 );
      }
    }
    else {
      JOptionPane.showMessageDialog(this, "Read AI status failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //Timer action ==> read input value/status
  //Update relative textfield
  public void RefreshAI_Value() {
    // szData holds the reply as bytes, two per register; 64 entries cover the 60 bytes of 30
    // registers.
    int szData[] = new int[64];

    // Reads 0x1E (30) holding registers starting at address 0x0001 and treats only a positive
    // receive length as success.
    if( modbus.SendReadHoldingRegs(1, 0x0001, 0x001E) && modbus.RecvReadHoldingRegs(szData) > 0 ) {
      for( int index=0; index<6; index++ ) {
        // Register i, made from bytes 2i (high) and 2i+1 (low), is the raw value of channel i.
        int aiVal = szData[2*index]*256 + szData[2*index+1];
        // The state of channel i is register 20 + i, at bytes 40 + 2i and 41 + 2i. For example,
        // channel 2 uses bytes 44 and 45.
        int aiState = szData[40+2*index]*256 + szData[40+2*index+1];
        JTextField aiField = (JTextField)textAIs.get(index);
        // Enabled channels show either the scaled value or a coloured status text chosen by the
        // state code; disabled channels are blanked whatever the device returns.
        if( inputEnabled[index] == 1 ) {      // enabled
          if( aiState == 0 ) { // normal, show float value
            aiField.setBackground( Color.green );
            aiField.setForeground( Color.red );
            aiField.setText( RawAIToFloatStr(index, aiVal) );
          }
          else if( aiState == 1 ) {  // higher than upper bound
            aiField.setBackground( Color.red );
            aiField.setForeground( Color.white );
            aiField.setText( new String("Over(H)") );
          }
          else if( aiState == 2 ) {  // lower than lower bound
            aiField.setBackground( Color.blue );
            aiField.setForeground( Color.white );
            aiField.setText( new String("Over(L)") );
          }
          else {                  // > 2 ==> invalid range setting
            aiField.setBackground( Color.blue );
            aiField.setForeground( Color.white );
            aiField.setText( new String("Invalid(R)") );
          }
        }
        else  {                               // disabled
          aiField.setBackground(Color.green);
          aiField.setForeground(Color.red);
          aiField.setText( new String(" ") );
        }
      }
    }
    else {
      JOptionPane.showMessageDialog(this, "Read AI failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //Timer action ==> read DI values
  //Change relative buttons state(on/off)
  public void RefreshDI_Status() {
    // Only bits 0 and 1 of the first returned byte are used, for DI:0 and DI:1, although eight
    // coils are requested from address 0x0001.
    int szData[] = new int[8];

    if( modbus.SendReadCoilStatus(1, 0x0001, 0x0008) && modbus.RecvReadCoilStatus(szData) > 0 ) {
      int diVal = szData[0];
      if( (diVal & 0x01) != 0 )
        jButtonDI0.setIcon(onIcon);
      else
        jButtonDI0.setIcon(offIcon);
      if( (diVal & 0x02) != 0 )
        jButtonDI1.setIcon(onIcon);
      else
        jButtonDI1.setIcon(offIcon);
    }
    else {
      JOptionPane.showMessageDialog(this, "Read DI failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //Read single AO current value
  public void RefreshAO_Current() {
    // Reads two registers from 0x000B: bytes 0-1 hold AO:0 and bytes 2-3 hold AO:1, but only the
    // selected channel is shown.
    int szData[] = new int[64];
    int aoVal;

    if( modbus.SendReadHoldingRegs(1, 0x000B, 0x0002) && modbus.RecvReadHoldingRegs(szData) > 0 ) {
      if( jRadioButtonAO0.isSelected() ) {
        aoVal = szData[0]*256 + szData[1];
        jTextFieldCurAO.setText( RawAOToFloatStr(0, aoVal) );
      }
      else {
        aoVal = szData[2]*256 + szData[3];
        jTextFieldCurAO.setText( RawAOToFloatStr(1, aoVal) );
      }
    }
    else {
      JOptionPane.showMessageDialog(this, "Read AO failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //reset output value string per AO range
  //re-paint slider label
  public void RefreshAO_Output() {
    // Shows the lowest value of the selected channel's range instead of reading the device, and
    // leaves the slider where it is.
    int ch;
    if( jRadioButtonAO0.isSelected() )
      ch = 0;
    else
      ch = 1;

    // re-format make AO Output format per Range Setting
    if( outputRange[ch] == 0 ) {  // 0~20 mA
      jTextFieldOutAO.setText("0.000 mA");
    }
    else if( outputRange[ch] == 1 ) {  // 4~20 mA
      jTextFieldOutAO.setText("4.000 mA");
    }
    else {                             // 0~10 V 
      jTextFieldOutAO.setText("0.000 V");
    }

    // Repainting the labels here keeps the slider units in step with the range just used for the
    // text.
    Paint_Slider_Label();
  }
  //get output value-slider positon
  //print out value string
  public void UpdateAO_Output() {
    // Turns the slider position into a value in the selected channel's units for display only;
    // nothing is sent. For example, range code 0 at position 2048 gives 20 × 2048 / 4096 = 10.000
    // mA.
    float fUnitVal;
    String unit;

    int ch;
    if( jRadioButtonAO0.isSelected() )
      ch = 0;
    else
      ch = 1;

    // re-format make AO Output format per Range Setting
    if( outputRange[ch] == 0 ) { // 0~20 mA
      fUnitVal = (float)20 * (jSlider1.getValue())/4096;
      unit = new String(" mA");
    } 
    else if( outputRange[ch] == 1 ) { // 4~20 mA
      // The 4~20 mA scale adds a 4 mA offset: position 1024 gives 4 + 16 × 1024 / 4096 = 8.000 mA.
      fUnitVal = 4 + (float)16 * (jSlider1.getValue())/4096;
      unit = new String(" mA");
    } 
    else { // 0~10 V
      fUnitVal = (float)10 * (jSlider1.getValue())/4096;
      unit = new String(" V");
    }

    jTextFieldOutAO.setText(FloatToString(fUnitVal, 3)+(unit));
  }

  //set single AO value
  //send out modbus command value string
  public void SendAO_Output() {
    // Builds "#010" plus the channel digit plus the value text, using the same slider scaling as
    // UpdateAO_Output so the sent value matches the displayed one.
    float fUnitVal;
    int ch;
    String  result = new String("1");
    String cmd = new String("#010"); // command base string
    String aoStr;   // AO value to be sent out

    // concatenate with channel number
    if( jRadioButtonAO0.isSelected() ) {
      cmd += "0";
      ch = 0;
    }
    else {
      cmd += "1";
      ch = 1;
    }

    if( outputRange[ch] == 0 ) {   // 0~20 mA
      fUnitVal = (float)20 * (jSlider1.getValue())/4096;
    } 
    else if( outputRange[ch] == 1 ) { // 4~20 mA
      fUnitVal = 4 + (float)16 * (jSlider1.getValue())/4096;
    } 
    else {                                // 0~10 V
      fUnitVal = (float)10 * (jSlider1.getValue())/4096;
    }

    // Three decimals are always produced, so values below 10 give five characters such as "5.000"
    // and are padded to "05.000". For channel 0 the command becomes "#01005.000".
    aoStr = FloatToString(fUnitVal, 3);
    if( aoStr.length() == 5 ) // add leading zero if necessary
      aoStr = "0"+(aoStr);
    cmd += (aoStr);

    // send out command
    result = modbus.ASCIITransaction(1, 10, cmd);
    // After a successful write the current value is read back, so the display shows the device's
    // value rather than the one requested.
    if( result != null ) {
      RefreshAO_Current();
    }
    else {
      JOptionPane.showMessageDialog(this, "Set AO value failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //set AO initial value
  public void SendAO_Init() {
    // Unlike SendAO_Output, this sends the raw slider position as three hex digits, appended to
    // "$01D0" and the channel digit.
    int ch;
    String result = new String("1");
    String cmd = new String("$01D0");  // command base string
    String aoStr;

    if( jRadioButtonAO0.isSelected() ) { // concatenate with channel number
      cmd += "0";
      ch = 0;
    }
    else {
      cmd += "1";
      ch = 1;
    }

    // Position 4096 is clamped to 0xFFF, so at most three hex digits are sent.
    int aoVal = jSlider1.getValue();        // truncate value above 4095
    if( aoVal > 0x0FFF )
      aoVal = 0x0FFF;

    // Integer.toHexString gives lowercase digits without padding. For example, 255 becomes "ff"
    // and is padded to "0ff", and 0 becomes "000".
    aoStr = Integer.toHexString(aoVal);
    if( aoStr.length() == 1 ) // add leading zeros if necessary
      aoStr = "00"+(aoStr);
    else if( aoStr.length() == 2 )
      aoStr = "0"+(aoStr);
    cmd += (aoStr);

    // After a successful write the initial value is read back from the device for display.
    result = modbus.ASCIITransaction(1, 10, cmd);
    if( result != null ) {
      RefreshAO_Init();
    }
    else {
      JOptionPane.showMessageDialog(this, "Set AO initial value failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //read AO initial value
  //update the initial value text
  public void RefreshAO_Init() {
    // Sends the same "$01D0" plus channel prefix that SendAO_Init uses, but without a value, and
    // shows the initial value from the reply.
    int ch;
    int initVal[] = new int[2];
    String result = new String("1");
    String aoCmdBase = new String("$01D0");
    String cmd, initStr;

    if( jRadioButtonAO0.isSelected() ) {
      cmd = aoCmdBase + "0";
      ch = 0;
    }
    else {
      cmd = aoCmdBase + "1";
      ch = 1;
    }

    result = modbus.ASCIITransaction(1, 10, cmd);
    if( result != null ) {
      // Characters 3 to 5 are three hex digits; the leading "0" makes four digits, which HexToRTU
      // decodes into the first two array entries.
      initStr = "0" + result.substring(3,6);
      modbus.HexToRTU(initStr,initVal);
      // The two decoded entries are combined as high and low byte into a 12-bit raw value, then
      // scaled by the channel's range.
      int aoVal = initVal[0]*256 + initVal[1];
      jTextFieldInitAO.setText( RawAOToFloatStr(ch, aoVal) );
    }
    else {
      JOptionPane.showMessageDialog(this, "Read AO initial value failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //change DO coil state
  public void UpdateDO_status(int ch) {
    // Takes the coil's current state from the button icon that RefreshDO_Status last set, so the
    // value written is always the opposite of what was last read.
    int doVal;
    String descrip;

    if( ch == 0 )
      descrip = ((ImageIcon)jButtonDO0.getIcon()).getDescription();
    else
      descrip = ((ImageIcon)jButtonDO1.getIcon()).getDescription();

    if( descrip.equals("1") ) 
      doVal = 0;
    else
      doVal = 1;

    // Coil addresses start at 0x0011, so DO:0 is 0x0011 and DO:1 is 0x0012; the write counts as
    // done only if both send and receive succeed.
    if ( modbus.SendForceSingleCoil(1, 0x0011+ch, doVal) && modbus.RecvForceSingleCoil() ) {
      // Reading back updates both DO icons, and UpdateDO_status relies on those icons for the next
      // toggle.
      RefreshDO_Status();
    }
    else {
      JOptionPane.showMessageDialog(this, "Set DO failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  //read DO coil state
  //update state of DO buttons
  public void RefreshDO_Status() {
    int szData[] = new int[8];

    // Reads eight coils from 0x0011 and uses bits 0 and 1 of the first byte for DO:0 and DO:1,
    // matching the addresses UpdateDO_status writes.
    if( modbus.SendReadCoilStatus(1, 0x0011, 0x0008) && modbus.RecvReadCoilStatus(szData) > 0 ) {
      int doVal = szData[0];
      if( (doVal & 0x01) != 0 )
        jButtonDO0.setIcon(onIcon);
      else
        jButtonDO0.setIcon(offIcon);
      if( (doVal & 0x02) != 0 )
        jButtonDO1.setIcon(onIcon);
      else
        jButtonDO1.setIcon(offIcon);
    }
    else {
      JOptionPane.showMessageDialog(this, "Read DO failed!", "TCP Error", JOptionPane.ERROR_MESSAGE);
      stop();
    }
  }

  /** Returns an ImageIcon, or null if the image could not be read. */
  protected static ImageIcon createAppletImageIcon(String path,
                                             String description) {
    final int MAX_IMAGE_SIZE = 75000;  // largest image size, in bytes
    int count = 0;
    // The image is loaded as a class resource with a path relative to this class's package.
    BufferedInputStream imgStream = new BufferedInputStream(
                                   Applet6024.class.getResourceAsStream(path));
    if (imgStream != null) {
      byte buf[] = new byte[MAX_IMAGE_SIZE];
      try {
        // A single read call fills buf, and count is the number of bytes it returned, or -1 at end
        // of stream.
        count = imgStream.read(buf);
      } catch (IOException ieo) {
        System.err.println("Couldn't read stream from file: " + path);
      }

      try {
          imgStream.close();
      } catch (IOException ieo) {
          System.err.println("Can't close file " + path);
      }

      // Zero or negative counts, including -1 for an empty stream and 0 when the read failed,
      // produce null, which the caller receives instead of an icon.
      if (count <= 0) {
        System.err.println("Empty file: " + path);
        return null;
      }
      // The description is stored on the icon; jbInit later overwrites it on the on and off icons
      // with "1" and "0".
      return new ImageIcon(
          Toolkit.getDefaultToolkit().createImage(buf), description);
    } else { 
      System.err.println("Couldn't find file: " + path);
      return null;
    }
  }
}
