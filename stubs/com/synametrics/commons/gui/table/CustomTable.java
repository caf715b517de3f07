/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A JTable over a DefaultTableModel (`model`, filled by subclasses). Sorting reorders the rows of
 * the model itself, so view rows and model rows stay the same for the callers' getValueAt and
 * getSelectedRow.
 */
public class CustomTable extends JTable {
    protected DefaultTableModel model;

    private int sortedColumn = -1;
    private boolean ascending = true;

    public CustomTable(Collection columnNames) {
        model = new DefaultTableModel(new Vector(columnNames), 0);
        setModel(model);
    }

    /** Rows are shown, not edited in place; subclasses that edit override this. */
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /** Preferred width per column, in column order (its caller passes fixed = false). */
    public void setColunmWidth(int[] widths, boolean fixed) {
        for (int i = 0; i < widths.length; i++) {
            getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    /** A click on a column header sorts by that column; a second click reverses the order. */
    public void setSortable() {
        getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                sort(convertColumnIndexToModel(columnAtPoint(e.getPoint())));
            }
        });
    }

    /**
     * Sorts the rows by the column (ascending; descending when the same column is sorted again).
     * Numbers compare as numbers, other values as text without case.
     */
    public void sort(int column) {
        ascending = column == sortedColumn ? !ascending : true;
        sortedColumn = column;
        final int col = column;
        Collections.sort(model.getDataVector(), new Comparator() {
            public int compare(Object a, Object b) {
                int r = compareValues(((Vector) a).elementAt(col), ((Vector) b).elementAt(col));
                return ascending ? r : -r;
            }
        });
        model.fireTableDataChanged();
    }

    private static int compareValues(Object a, Object b) {
        String sa = String.valueOf(a).trim();
        String sb = String.valueOf(b).trim();
        try {
            return Double.compare(Double.parseDouble(sa), Double.parseDouble(sb));
        } catch (NumberFormatException e) {
            return sa.compareToIgnoreCase(sb);
        }
    }

    /** Removes all rows. */
    public void clear() {
        model.setRowCount(0);
    }

    /** A cell being edited is committed when the table loses the focus. */
    public void setAutoStop() {
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
}
