/*
 * Holds one desktop window's handle, title, uri, bounds, process id and process name, filled by
 * constructor or setters, plus a mutable list of child windows that forms a tree. toStringTree
 * walks that tree depth first and prints one line per window, using a private recursive helper
 * that carries the growing indent.
 */
package de.dfki.sds.windsor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A window of the desktop, as the OS-specific WindsorApi implementations report it, with its child
 * windows.
 */
public class DesktopWindow {

    private long handle;
    private String title;
    private String uri;
    private Rectangle rect;
    private int pid;
    private String processName;
    
    /**
     * getChildren returns this live list, so callers build the tree by adding to it.
     */
    private List<DesktopWindow> children = new ArrayList<>();

    /**
     * Leaves handle and pid at 0 and every reference null.
     */
    public DesktopWindow() {
    }

    /**
     * @param processOrAppName the owning process' name (on macOS the app name)
     */
    public DesktopWindow(String processOrAppName, int pid, String title, Rectangle rect) {
        this.processName = processOrAppName;
        this.pid = pid;
        this.title = title;
        this.rect = rect;
    }

    public long getHandle() {
        return handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * uri has no getter; it only appears in toStringTree output.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    public Rectangle getRect() {
        return rect;
    }

    public void setRect(Rectangle rect) {
        this.rect = rect;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public List<DesktopWindow> getChildren() {
        return children;
    }

    /**
     * One line per window, children indented by two spaces per level.
     */
    public String toStringTree() {
        StringBuilder sb = new StringBuilder();
        toStringTree(sb, "");
        return sb.toString();
    }

    /**
     * Example line: handle 0x1a2b, title "Mail", rect 300,200,320,180, pid 42 gives 0x1a2b "Mail"
     * [300,200,320,180] pid=42, then process and uri only when not null.
     */
    private void toStringTree(StringBuilder sb, String indent) {
        sb.append(indent).append("0x").append(Long.toHexString(handle))
          .append(" \"").append(title == null ? "" : title).append("\"");
        if(rect != null) {
            sb.append(" [").append(rect.x).append(",").append(rect.y).append(",")
              .append(rect.width).append(",").append(rect.height).append("]");
        }
        sb.append(" pid=").append(pid);
        if(processName != null) {
            sb.append(" process=").append(processName);
        }
        if(uri != null) {
            sb.append(" ").append(uri);
        }
        sb.append("\n");
        for(DesktopWindow child : children) {
            // Each level adds two spaces to the indent.
            child.toStringTree(sb, indent + "  ");
        }
    }

}
