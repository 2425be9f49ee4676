/*
 * Puts text on the system clipboard and reads text back from it, swallowing any failure, and
 * attaches copy behaviour to Swing components. For a general component, a key listener waits for
 * the copy key, turns the component into an object through a caller-supplied function, and passes
 * that object's toString() to set. For a table, a TransferHandler takes over the clipboard export
 * so the standard copy action writes the function's result; by default that is one selected cell.
 */
package de.dfki.commons.clipboard;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class ClipboardUtil {
    
    public static void set(String text) {
        // A null text leaves the clipboard unchanged, and errors such as a headless environment
        // are silently dropped.
        try {
            if (text==null) return;
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection selection = new StringSelection(text);
            // The selection also acts as its own owner callback, so losing clipboard ownership
            // needs no extra handling.
            clipboard.setContents(selection, selection);
        } catch (Throwable e) {}
    }
    
    public static String getString() {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = clipboard.getContents(null);
            
            // Returns null when the content is not text or reading fails.
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return (String) t.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (Throwable e) {}
        
        return null;
    }
    
    /* ---------- ---------- ---------- ---------- copy handlers ---------- ---------- ---------- ---------- */
    
    public static <C extends Component> void addSimpleCopyHandler(C comp, Function<C,Object> compToString) {
        comp.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent e) {
                try {
                    // A null result from the function copies nothing, and exceptions it throws are
                    // swallowed.
                    if (isCopy(e)) {
                        Object o = compToString.apply(comp);
                        
                        if (o!=null) {
                            set(o.toString());
                        }
                    }
                } catch (Throwable e2) {}
            }
        });
    }
    
    public static <T> void addSimpleCopyHandler(JList<T> jlist) {
        // With no selection getSelectedValue gives null, so the clipboard keeps its content.
        addSimpleCopyHandler(jlist, l -> l.getSelectedValue());
    }
    
    public static void addSimpleCopyHandler(final JTable jtable, final Function<JTable,Object> tableToString) {
        jtable.setTransferHandler(new TransferHandler() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
                JTable tbl = (JTable) comp;
                // A null result leaves the clipboard untouched, but unlike set, exceptions here
                // propagate.
                Object obj = tableToString.apply(tbl);
                if (obj==null) return;
                
                StringSelection selection = new StringSelection(obj.toString());
                clip.setContents(selection, selection);
            }
        });
    }
    
    public static void addSimpleCopyHandler(JTable jtable) {
        addSimpleCopyHandler(jtable, t -> {
            int row = t.getSelectedRow();
            int col = t.getSelectedColumn();
            // These return the first selected row and column, or -1 when there is none. Example:
            // rows 2–4 and columns 1–3 selected gives cell (2,1).
            if (row<0 || col<0) return null;
            return t.getValueAt(row, col);
        });
    }
    
    /* ---------- ---------- ---------- ---------- misc ---------- ---------- ---------- ---------- */
    
    public static boolean isCopy(KeyEvent event) {
        // Only the dedicated copy key matches, because Ctrl+C reports VK_C.
        return event.getKeyCode() == KeyEvent.VK_COPY;
    }
    
    public static boolean isPaste(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.VK_PASTE;
    }
}
