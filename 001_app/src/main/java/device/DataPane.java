/*
 * A Swing editor pane that cannot be subclassed and adds nothing to JEditorPane.
 */
package device;

import javax.swing.JEditorPane;

public final class DataPane extends JEditorPane {
}
