package net.sylerix.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class TTable extends JTable
{
  public TTable(TableModel tableModel)
  {
    this(tableModel, true);
  }

  /**
   * Create a TTable which shares the tableModel <code>tableModel</code>.
   *
   * @param tableModel where all the data is read
   * @param sorted whether the header uses the sorted header renderer
   */
  public TTable(TableModel tableModel, boolean sorted)
  {
    super(tableModel);
    // A BaseTableModel gets a back-reference to the table that displays it.
    if(tableModel instanceof BaseTableModel)
    {
      BaseTableModel model = (BaseTableModel)tableModel;
      model.setTable(this);
    }
    
    if (sorted)
    {
      getTableHeader().setDefaultRenderer(new SortedTableHeaderRenderer());
    }

    setDefaultRenderer(Object.class, new TTableCellRenderer());
  }

  class TTableCellRenderer extends DefaultTableCellRenderer
  {
    /**
     * Width of the cell last rendered, compared with the text width to decide on a tooltip.
     */
    private int width = 0;

    public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
      // JTable prepares the renderer for the hovered cell before asking it for a tooltip, so this
      // width belongs to that cell.
      width = (int)t.getCellRect(row, col, false).getWidth();
      return super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, col);
    }

    public String getToolTipText(MouseEvent me)
    {
      // The full text is shown only when it is wider than its cell; otherwise the tooltip is
      // empty.
      if (width < getPreferredSize().width)
      {
        return getText();
      }
      else
      {
        return "";
      }
    }
  }

  /**
   * Ensure that row <code>row</code> is visible.
   *
   * @param row row to show
   */
  void ensureRowIsVisible(int row)
  {
    ensureCellIsVisible(row, 0);
  }

  /**
   * Ensure that the cell at col <code>col</code> and row <code>row</code>
   * is visible.
   *
   * @param row row to show
   * @param col col to show
   */
  void ensureCellIsVisible(int row, int col)
  {
    // Negative indices, such as -1 for no selection, do nothing.
    if((row < 0) || (col < 0)) return;
    scrollRectToVisible(getCellRect(row, col, true));
  }

}
