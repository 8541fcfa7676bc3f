/*
 * Lets the user browse named entries of the type picked in a combo box and act on the selected one
 * through three image buttons. reloadList asks the shared UserAccountController for a TreeMap of
 * names to values for the current type and copies its keys, in sorted order, into the Vector
 * behind the JList; it runs at build time, from onItemChanged and after each removal. The selected
 * name is looked up in that map to get the value handed to the store or to AccountDialog or
 * ContactDialog, which also receive this panel. Labels and dialog texts come from a Hashtable
 * loaded from the language resources in the constructor.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.ValidationFailureException;

public class EntryManagerPanel extends JPanel
{
  JLabel titleLabel = new JLabel();
  JComboBox typeCombo = new JComboBox();

  JLabel typeLabel = new JLabel();

  String fileSeparator = File.separator;
  /**
   * Built once while fields are initialised, from the service name and a subfolder joined with the
   * platform separator; every icon below is loaded relative to it.
   */
  private String iconPath = PostMaster.serviceName+fileSeparator+decode("")+fileSeparator;

  UserAccountController store = null;

  /**
   * If loading fails this stays null, and the strings.get calls in initComponents then throw,
   * which the constructor's second catch prints.
   */
  private Hashtable strings;

  /**
   * Maps each displayed name to its stored value; replaced by a new map from the store on every
   * reload.
   */
  TreeMap entries = new TreeMap();

  /**
   * Passed to the JList constructor, so the list shows this Vector's contents; it is edited in
   * place instead of being replaced.
   */
  Vector entryNames = new Vector();
  JScrollPane listScroll = new JScrollPane();

  JList entryList = new JList( entryNames );

  JLabel backgroundLabel = new JLabel();

  JButton saveButton = new JButton();
  JButton editButton = new JButton();
  JButton addButton = new JButton();

  public EntryManagerPanel()
  {
    super();

    try
    {
       LangResourceWrapper bundle = new LangResourceWrapper( PMConf.langDict );
       strings = bundle.getAllResourcesHash( decode("") );
    }
    catch( Exception e )
    {
      // Debug output for a failed bundle load appears only when PMConf.debugEnabled is set.
      if( PMConf.debugEnabled )
      {
        e.printStackTrace();
      }
    }
    try
    {
      // The store has to be set before initComponents, whose final reloadList queries it.
      store = UserAccountController.getInstance();
      initComponents();
    }
    catch (Exception exception)
    {
       exception.printStackTrace();
    }
  }

  void initComponents() throws Exception
  {
    this.setOpaque(false);
    backgroundLabel.setForeground(Color.white);
    backgroundLabel.setIcon(new ImageIcon(iconPath+decode("")));
    backgroundLabel.setBounds(new Rectangle(0, 0, 480, 339));
    entryList.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));

    // Single selection keeps getSelectedIndex and getSelectedValue pointing at one entry for the
    // button handlers.
    entryList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

    this.setBackground(new Color(231, 225, 239));
    this.setLayout(null);
    this.setSize(525, 365);

    titleLabel.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
    titleLabel.setForeground(Color.white);
    titleLabel.setText((String)strings.get(decode("")));
    titleLabel.setBounds(new Rectangle(12, 9, 110, 16));
    typeCombo.setBackground(Color.white);
    typeCombo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
    typeCombo.setBounds(new Rectangle(186, 43, 90, 22));
    typeCombo.addItem(decode(""));
    typeCombo.addItem(decode(""));
    typeCombo.addItemListener( new EntryManagerPanelItemStateForwarder(this));
    typeLabel.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
    typeLabel.setText((String)strings.get(decode("")));
    typeLabel.setBounds(new Rectangle(38, 44, 146, 20));
    listScroll.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
    listScroll.setBounds(new Rectangle(36, 70, 239, 213));
    saveButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
    saveButton.setBorder(null);
    saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
    saveButton.setIcon(new ImageIcon(iconPath+decode("")));
    saveButton.setPressedIcon(new ImageIcon(iconPath+decode("")));
    saveButton.setRolloverIcon(new ImageIcon(iconPath+decode("")));
    saveButton.setText(decode(""));
    saveButton.setBounds(new Rectangle(284, 209, 60, 22));
    // The save button goes to the second forwarder, the edit button to the first and the add
    // button to the third, each given this panel.
    saveButton.addActionListener( new EntryManagerPanelSecondActionForwarder(this));
    editButton.setBounds(new Rectangle(284, 261, 60, 22));
    editButton.addActionListener( new EntryManagerPanelFirstActionForwarder(this));
    editButton.setText(decode(""));
    editButton.setRolloverIcon(new ImageIcon(iconPath+decode("")));
    editButton.setPressedIcon(new ImageIcon(iconPath+decode("")));
    editButton.setIcon(new ImageIcon(iconPath+decode("")));
    editButton.setHorizontalTextPosition(SwingConstants.CENTER);
    editButton.setBorder(null);
    editButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
    addButton.setBounds(new Rectangle(284, 235, 60, 22));
    addButton.addActionListener( new EntryManagerPanelThirdActionForwarder(this));
    addButton.setText(decode(""));
    addButton.setRolloverIcon(new ImageIcon(iconPath+decode("")));
    addButton.setPressedIcon(new ImageIcon(iconPath+decode("")));
    addButton.setIcon(new ImageIcon(iconPath+decode("")));
    addButton.setHorizontalTextPosition(SwingConstants.CENTER);
    addButton.setBorder(null);
    addButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));

    this.add(typeCombo, null);
    this.add(typeLabel, null);
    this.add(listScroll, null);
    this.add(titleLabel, null);
    this.add(addButton, null);
    this.add(saveButton, null);
    this.add(editButton, null);
    // Added last, the background label gets the highest index, and Swing paints it beneath the
    // other children.
    this.add(backgroundLabel, null);

    // The list sits in the scroll pane's viewport, so long lists scroll within the fixed 239x213
    // area.
    listScroll.getViewport().add(entryList, null);

    this.reloadList();
  }

  void onItemChanged( java.awt.event.ItemEvent ie )
  {
    try
    {
      // Errors from reloading are printed here and not passed on to the event dispatch code.
      reloadList();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  private String placeholderText()
  {
    return null;
  }

  public void reloadList() throws Exception
  {
    String type = null;
    try
    {
      // With no selected item, getSelectedItem returns null and toString throws, so the catch
      // supplies a default type.
      type = typeCombo.getSelectedItem().toString();
    }
    catch( NullPointerException npe )
    {
      type = decode("");
    }
    entries.clear();
    // The returned TreeMap replaces the field, so its sorted key order becomes the list order.
    entries = store.listNames( type );
    Set keys = entries.keySet();
    Iterator keyiter = keys.iterator();
    String key = null;
    // removeAll only drops child components of the JList; the rows themselves are cleared through
    // entryNames on the next line.
    this.entryList.removeAll();
    this.entryNames.clear();

    while( keyiter.hasNext() )
    {
      key = (String)keyiter.next();
      entryNames.add( key );
    }
    // The Vector was changed directly and fired no model events, so updateUI rebuilds the list's
    // UI delegate to pick up the new rows.
    entryList.updateUI();
  }

  /**
   * With a selection, looks up the entry's value, asks for confirmation, then by type either
   * deletes the user after a second question about keeping mail or removes the user, and reloads
   * the list; with no selection it only shows a warning.
   */
  void saveEntry(ActionEvent e)
  {
    String confirmation = null;
    String value = null;
    String type = null;
    if( this.entryList.getSelectedIndex() != -1 )
    {
      try
      {
        Object objValue = null;
        try
        {
          objValue = entries.get( (String)entryList.getSelectedValue() );
        }
        catch( Exception ex )
        {
          confirmation = (String)strings.get(decode(""));
          Dialogs.showWarningAt( MainFrame.getInstance(), confirmation, decode(""), 0 );
          return;
        }
        value = null;
        try
        {
          value = (String)objValue;
        }
        catch( Exception ex )
        {
          //the stored value is not a String
          confirmation = (String)strings.get(decode(""));
          Dialogs.showWarningAt( MainFrame.getInstance(), confirmation, decode(""), 0 );
          return;
        }

        if( value != null )
        {
          // A value matching the decoded literal after trimming raises ValidationFailureException,
          // whose message the catch below shows as a warning.
          if( value.trim().equals( decode("") ) )
            throw new ValidationFailureException( (String)strings.get(decode("")) );
          else
            confirmation = (String)strings.get(decode(""));
        }
        else
        {
          // A null value gets a different confirmation text but still continues.
          confirmation = (String)strings.get(decode(""));
        }

          int ok = Dialogs.askQuestionWithTitle( MainFrame.getInstance(), confirmation, decode(""));
          // Only a NO_OPTION answer stops here.
          if( ok == JOptionPane.NO_OPTION )
            return;
            type = (String)typeCombo.getSelectedItem();
            if( type.equalsIgnoreCase( decode("") ) )
            {
            //confirm deletion
            String prompt = (String)strings.get(decode(""));
            ok = Dialogs.askQuestionWithTitle( MainFrame.getInstance(), prompt, decode(""));
            // A No answer passes false for keepMails, and any other answer passes true.
            boolean keepMails = ok == JOptionPane.NO_OPTION  ? false : true;

            store.deleteUser( value, keepMails );

            this.reloadList();
            // Returning here keeps the removal branch below from also running for this type.
            return;
          }

          boolean removed = type.equalsIgnoreCase( decode("") ) ? true : false;
          if( removed )
          {
            store.removeUser( value );
          }

          this.reloadList();

      }
      catch( ValidationFailureException vfe )
      {
        Dialogs.showWarningAt( MainFrame.getInstance(), vfe.getMessage(), decode(""), 0 );
      }
      catch( Exception ioe )
      {
        ioe.printStackTrace();
      }
    }
    else
    {
      confirmation = (String)strings.get(decode(""));
      Dialogs.showWarningAt( MainFrame.getInstance(), confirmation, decode(""), 0 );
    }
  }

  /**
   * Opens the dialog for the selected type with that entry's stored value; a type matching neither
   * check opens nothing, and with no selection only a warning appears.
   */
  void editEntry(ActionEvent e)
  {
    String type = null;
    String text = null;

    if( this.entryList.getSelectedIndex() != -1 )
    {
      try
      {
        type = typeCombo.getSelectedItem().toString();
      }
      catch( NullPointerException npe )
      {
        type = decode("");
      }

      try
      {
        text = (String)entries.get( (String)entryList.getSelectedValue() );
      }
      catch( Exception ex )
      {
        String confirmation = (String)strings.get(decode(""));
        Dialogs.showWarningAt( MainFrame.getInstance(), confirmation, decode(""), 0 );
        return;
      }

      if( type.equalsIgnoreCase( decode("") ) )
      {
        // The dialog gets a new JFrame as owner, the text map, the stored value and this panel,
        // and is then sized and centred over MainFrame.
        AccountDialog acdialog = new AccountDialog( new JFrame(), (String)strings.get(decode("")), true, strings, text, this );
        acdialog.setSize(560, 440);
        DialogPlacer.centerDialogShow( acdialog, MainFrame.getInstance() );
      }
      else
      if( type.equalsIgnoreCase( decode("") ) )
      {
        ContactDialog cxdialog = new ContactDialog( new JFrame(), (String)strings.get(decode("")), true, strings, text, this );
        cxdialog.setSize(560, 360);
        DialogPlacer.centerDialogShow( cxdialog, MainFrame.getInstance() );

      }
    }
    else
    {
      String confirmation = (String)strings.get(decode(""));
      Dialogs.showWarningAt( MainFrame.getInstance(), confirmation, decode(""), 0 );
    }
  }

  /**
   * Opens the same dialogs as editEntry but passes null in place of a stored value, and needs no
   * list selection.
   */
  void addEntry(ActionEvent e)
  {
    String type = null;
    try
    {
      type = typeCombo.getSelectedItem().toString();
    }
    catch( NullPointerException npe )
    {
      type = decode("");
    }
    if( type.equalsIgnoreCase( decode("") ) )
    {
      // For this type, a true result from canAddUser shows a warning and stops before any dialog
      // opens.
      if( store.canAddUser() )
      {
        String confirmation = (String)strings.get(decode(""));
        Dialogs.showWarningAt( MainFrame.getInstance(), confirmation, decode(""), 0 );
        return;
      }
      AccountDialog acdialog = new AccountDialog( new JFrame(), (String)strings.get(decode("")), true, strings, null, this );
      acdialog.setSize(560, 440);
      DialogPlacer.centerDialogShow( acdialog, MainFrame.getInstance() );
    }
    else
    if( type.equalsIgnoreCase( decode("") ) )
    {
      ContactDialog cxdialog = new ContactDialog( new JFrame(), (String)strings.get(decode("")), true, strings, null, this );
      cxdialog.setSize(560, 360);
      DialogPlacer.centerDialogShow( cxdialog, MainFrame.getInstance() );
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String source)
  {
    if (source.length() == 0) return source;
    char[] chars = source.toCharArray();
    int nLen = chars.length;
    // Same five-step cycling as above with this class's own keys; position 13 gives 13 % 5 = 3 and
    // uses the fourth case.
    for( int i = 0, nMod = 0; i == 0 || i < nLen; i++ )
    {
      switch(i%5)
      {
        case 0:  nMod = 5;
          break;
        case 1:  nMod = 43;
          break;
        case 2:  nMod = 123;
          break;
        case 3:  nMod =  90;
          break;
        default: nMod =  73;
          break;
      }
      chars[i] = (char)(chars[i] ^ nMod);
    }
    return new String(chars);
  }
}
