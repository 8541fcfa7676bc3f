package postmaster.ui;

import javax.swing.table.AbstractTableModel;

/**
 *
 * <p>Title: Summary Table Model Class</p>
 *
 * <p>Description: Holds the static data for column and row in a Table
 *
 * </p>
 *
 */

class SummaryTableModel extends AbstractTableModel {

  private final UserListDialog source;
  public String columnNames[];
  public Object[][] rowData;

  /** SummaryTableModel Constructor */
  SummaryTableModel(UserListDialog root) {
    source = root;
    columnNames = UserListDialog.getDataManager(source).buildArgs(" ");
    rowData = UserListDialog.getDataManager(source).getSummaryTable();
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
}
