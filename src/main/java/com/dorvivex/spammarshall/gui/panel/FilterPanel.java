/*
 * Shows a FilterTable of the given type in a scroll pane that fills the panel, and turns a double
 * click on the table into a call to the supplied DoubleClickListener. The constructor builds the
 * table and stores the listener before jbInit. This order matters because jbInit adds the table to
 * the viewport, and the mouse handler it installs reads the listener.
 */
package com.dorvivex.spammarshall.gui.panel;

import com.dorvivex.spammarshall.gui.table.FilterTable;
import com.dorvivex.spammarshall.popmarshall.DoubleClickListener;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FilterPanel extends JPanel
{
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Stays null if the FilterTable constructor throws, because the constructor only prints the
     * exception and carries on.
     */
    FilterTable grdMain = null;
    DoubleClickListener clickListener;
    public FilterPanel(int type, DoubleClickListener clickListener)
    {
        try
        {
            grdMain = new FilterTable(type);
            this.clickListener = clickListener;
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public FilterTable getGrid()
    {
        return grdMain;
    }

    public int getSelectedRow()
    {
        return grdMain.getSelectedRow();
    }

    void jbInit() throws Exception
    {

        this.setLayout(borderLayout1);
        this.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(grdMain, null);
        grdMain.addMouseListener(new MouseAdapter()
        {

            private void handleClick(MouseEvent event)
            {
                // Checked on press, so the listener fires on the second press of a double click,
                // before the release; a third quick press has count 3 and does not fire again.
                if (event.getClickCount() == 2)
                {
                    clickListener.doubleClicked();
                }
            }

            public void mousePressed(MouseEvent mouseEvent)
            {
                handleClick(mouseEvent);
            }
        });
    }

}
