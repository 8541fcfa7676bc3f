package postmaster.ui;

import javax.swing.table.AbstractTableModel;

/**
 *
 * <p>Title: Record Table Model Class</p>
 *
 * <p>Description: Holds the static data for column and row in a Table
 *
 * </p>
 *
 */

class RecordTableModel extends AbstractTableModel {

  private final MailListDialog source;
  public String columnNames[];
  public Object[][] rowData;

  /** RecordTableModel Constructor */
  RecordTableModel(MailListDialog root) {
    source = root;
    columnNames = new String[]{decodeText(""), MailListDialog.getStore(source).firstFilterLabel, MailListDialog.getStore(source).secondFilterLabel + decodeText(""), MailListDialog.getStore(source).thirdFilterLabel + decodeText(""), MailListDialog.getStore(source).fourthFilterLabel + decodeText(""), MailListDialog.getStore(source).fifthFilterLabel + decodeText(""), MailListDialog.getStore(source).firstSortLabel};
    rowData = MessageListModel.getInstance().getCurrentRows();
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public int getRowCount() {
    return rowData.length;
  }

  @Override
  public String getColumnName(int col) {
    return columnNames[col];
  }

  @Override
  public Object getValueAt(int row, int col) {
    return rowData[row][col];
  }

  // the class of a column is taken from its value in the first row
  @Override
  public Class getColumnClass(int c) {
    return getValueAt(0, c).getClass();
  }

  // first column is the only one with edit permission
  @Override
  public boolean isCellEditable(int row, int col) {
    if (col == 0) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public void setValueAt(Object value, int row, int col) {

    // only the first column takes edits
    if (col == 0) {
      rowData[row][col] = value;
      fireTableCellUpdated(row, col);
    }
  }

  // XORs every char with a 5-char key; C[0] is read before the length is checked
  private static String decodeText(String xt) {
    if (xt.length() == 0) return xt;
    char[] C = xt.toCharArray();
    for(int i=0,j=C.length;;) {
      char c = C[i];
      char d;
      switch (i % 5) {
       case 0: d = 115; break;
       case 1: d = 40; break;
       case 2: d = 103; break;
       case 3: d = 5; break;
       default: d = 68;
      }
      C[i] = (char)(c ^ d);
      i++;
      if(i >= j) return new String(C);
    }
  }
}
