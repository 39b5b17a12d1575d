package com.ibm.fsm.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.etill.framework.supervisor.FSM;
import com.ibm.fsm.datamodel.FMMatrix;
import com.ibm.fsm.datamodel.FMRow;
import com.ibm.fsm.datamodel.FMState;
import com.ibm.fsm.datamodel.FSMProject;
import com.ibm.fsm.javagen.JavaGenTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Drives the editor through its menus, dialogs and table: open a project, edit a cell, add an
 * input row and a state column, save the project and the HTML view. Needs a display (CI runs it
 * under Xvfb).
 */
public class FSMEditTest {

    private FSMEdit frame;

    /**
     * Opens a project, shows its matrix, renames a condition and an input and sets them in their
     * cells, sets a new cell's action and next state and saves, adds an input row and a state
     * column, saves the project and the HTML view, reads the saved project back and runs the FSM
     * that JavaGen writes from the edited one.
     */
    @Test
    public void editsAndSavesAProject() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        File dir = Files.createTempDirectory("fsm-edit").toFile();
        File prj = new File(dir, "order.prj");
        try (InputStream is = getClass().getResourceAsStream("/fsm/order.prj")) {
            Files.copy(is, prj.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File edited = new File(dir, "edited.prj");
        File saved = new File(dir, "saved.prj");
        File html = new File(dir, "order.html");

        FSMEdit.main(new String[0]);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Frame f : Frame.getFrames())
                    if (f instanceof FSMEdit && f.isShowing())
                        frame = (FSMEdit) f;
                return frame != null;
            }
        });
        try {
            final FSMTableController c = frame._fsmTableController;

            click(frame._openItem);
            chooseFile(prj);
            // the matrix shows: both halves side by side, each table as tall as its rows
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return c._fsmActionsStates.getColumnCount() == 3 && c._fsmInputsConditionsSP.getWidth() > 300
                        && c._fsmInputsConditions.getHeight() >= 4 * 41 && c._fsmActionsStates.getHeight() >= 8 * 18;
                }
            });
            onEdt(new Callable<Object>() {
                public Object call() {
                    assertEquals("Order", frame._tabbedPane.getTitleAt(0));
                    assertTrue(c._fsmActionsStates.isShowing());
                    assertEquals(4, c._fsmInputsConditions.getRowCount());
                    assertEquals("Approve", c._fsmInputsConditions.getValueAt(0, 0));
                    assertEquals("AmountValid", c._fsmInputsConditions.getValueAt(0, 1));
                    assertEquals("T", c._fsmInputsConditions.getValueAt(0, 2));
                    assertEquals("Approved", c._fsmActionsStates.getColumnModel().getColumn(1).getHeaderValue());
                    assertEquals("DoApprove", c._fsmActionsStates.getValueAt(0, 0));
                    assertEquals("Approved", c._fsmActionsStates.getValueAt(1, 0));
                    assertEquals("DoDeposit", c._fsmActionsStates.getValueAt(4, 1));
                    return null;
                }
            });

            // renamed in their lists, the condition and the input are still offered in their cells
            rename(frame._conditionsItem, "AmountValid", "AmountOk");
            rename(frame._inputsItem, "Deposit", "Settle");
            // an input added and deleted again is no longer offered
            click(frame._inputsItem);
            final Dialog inputs = dialog(null, JList.class);
            click((JButton) find(inputs, JButton.class, "Add"));
            final Dialog added = dialog(null, JTextField.class);
            onEdt(new Callable<Object>() {
                public Object call() {
                    ((JButton) find(added, JButton.class, "OK")).doClick();
                    ((JList) find(inputs, JList.class)).setSelectedValue("Input4", false);
                    ((JButton) find(inputs, JButton.class, "Delete")).doClick();
                    ((JButton) find(inputs, JButton.class, "Close")).doClick();
                    return null;
                }
            });
            onEdt(new Callable<Object>() {
                public Object call() {
                    assertEquals(2, c._conditionsEditor.getItemCount());
                    assertEquals(3, c._inputsEditor.getItemCount());
                    return null;
                }
            });
            edit(c._fsmInputsConditions, 0, 1, "AmountOk");
            edit(c._fsmInputsConditions, 2, 0, "Settle");

            // a new cell (Settle in Open) gets an action and a next state through the table's editor
            edit(c._fsmActionsStates, 4, 0, "DoDeposit");
            edit(c._fsmActionsStates, 5, 0, "Closed");
            click(frame._saveItem);
            chooseFile(edited);

            click(frame._addRowItem);
            select("Choose Input...", "Settle");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return c._fsmInputsConditions.getHeight() >= 5 * 41 && c._fsmActionsStates.getHeight() >= 10 * 18;
                }
            });
            assertEquals("Settle", onEdt(new Callable<Object>() {
                public Object call() { return c._fsmInputsConditions.getValueAt(4, 0); }
            }));

            click(frame._addColumnItem);
            select("Choose State...", "Canceled");
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return c._fsmActionsStates.getColumnCount() == 4; }
            });
            assertEquals("Canceled", onEdt(new Callable<Object>() {
                public Object call() { return c._fsmActionsStates.getColumnModel().getColumn(3).getHeaderValue(); }
            }));

            click(frame._saveItem);
            chooseFile(saved);
            click(frame._saveHTMLItem);
            chooseFile(html);
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return html.exists() && new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("</HTML>");
                }
            });
        } finally {
            onEdt(new Callable<Object>() {
                public Object call() { frame.dispose(); return null; }
            });
        }

        String page = new String(Files.readAllBytes(html.toPath()), "UTF-8");
        assertTrue(page.contains("<TITLE>Order : Order</TITLE>"));
        assertTrue(page.contains(">Canceled</FONT>"));
        assertTrue(page.contains(">Settle</FONT>"));

        FSMProject project = new FSMProject(saved.getPath());
        assertTrue(project.readSucceeded());
        FMMatrix matrix = project.GetMatrix(0);
        assertEquals(5, project.NumberOfRows(0));
        assertEquals("Settle", ((FMRow) matrix.GetRowList().lastElement()).GetInput().GetName());
        assertEquals(4, matrix.NumberOfStates());
        assertEquals("Canceled", ((FMState) matrix.GetStateList().lastElement()).GetName());

        // the generated FSM has the new names and takes the new transition: Settle in Open runs
        // doDeposit and closes
        try (URLClassLoader loader = JavaGenTest.generate(edited)) {
            assertTrue(new String(Files.readAllBytes(new File(dir, "OrderFSMConstants.java").toPath()), "UTF-8")
                .contains("public final int Settle = 2;"));
            assertTrue(new String(Files.readAllBytes(new File(dir, "OrderFSM.java").toPath()), "UTF-8")
                .contains("Condition:AmountOk Value:true"));
            FSM orderFSM = JavaGenTest.orderFSM(loader, 0);
            assertEquals(Integer.valueOf("doDeposit".hashCode()), orderFSM.processEvent(2));
            assertEquals(2, orderFSM.getState());
        }
    }

    private static Object onEdt(final Callable<?> task) throws Exception {
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Throwable t) {
                    error[0] = t;
                }
            }
        });
        if (error[0] instanceof Error) throw (Error) error[0];
        if (error[0] != null) throw (Exception) error[0];
        return result[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (Boolean.TRUE.equals(onEdt(condition))) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Menu actions open modal dialogs, so they are started without waiting for them. */
    private static void click(final AbstractButton item) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { item.doClick(); }
        });
    }

    /** Two clicks on a cell of the table open its combo editor, where the choice is picked. */
    private static void edit(final JTable table, final int row, final int column, final String choice) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                table.editCellAt(row, column);
                assertTrue("no editor opens", table.editCellAt(row, column));
                ((JComboBox) table.getEditorComponent()).setSelectedItem(choice);
                assertFalse("the choice is not taken", table.isEditing());
                assertEquals(choice, table.getValueAt(row, column));
                return null;
            }
        });
    }

    /** Lists > the kind's dialog: the item's properties take the new name and OK, then the list closes. */
    private static void rename(JMenuItem lists, final String from, final String to) throws Exception {
        click(lists);
        final Dialog list = dialog(null, JList.class);
        click((JButton) onEdt(new Callable<Object>() {
            public Object call() {
                ((JList) find(list, JList.class)).setSelectedValue(from, false);
                return find(list, JButton.class, "Edit");
            }
        }));
        final Dialog d = dialog(null, JTextField.class);
        onEdt(new Callable<Object>() {
            public Object call() {
                ((JTextField) find(d, JTextField.class)).setText(to);
                ((JButton) find(d, JButton.class, "OK")).doClick();
                return null;
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() { ((JButton) find(list, JButton.class, "Close")).doClick(); return null; }
        });
    }

    private static Component find(Container root, Class type) {
        return find(root, type, null);
    }

    /** The first component of the type (a button with the text, when one is given). */
    private static Component find(Container root, Class type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) return c;
            if (c instanceof Container) {
                Component found = find((Container) c, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a showing dialog that has the title given, or holds a component of the type. */
    private static Dialog dialog(final String title, final Class type) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing()
                            && (title == null ? find(w, type) != null : title.equals(((Dialog) w).getTitle())))
                        found[0] = (Dialog) w;
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void chooseFile(final File file) throws Exception {
        final Dialog d = dialog(null, JFileChooser.class);
        onEdt(new Callable<Object>() {
            public Object call() {
                JFileChooser chooser = (JFileChooser) find(d, JFileChooser.class);
                chooser.setSelectedFile(file);
                chooser.approveSelection();
                return null;
            }
        });
    }

    private static void select(String title, final String name) throws Exception {
        final Dialog d = dialog(title, null);
        onEdt(new Callable<Object>() {
            public Object call() {
                ((JList) find(d, JList.class)).setSelectedValue(name, false);
                ((JButton) find(d, JButton.class, "Select")).doClick();
                return null;
            }
        });
    }
}
