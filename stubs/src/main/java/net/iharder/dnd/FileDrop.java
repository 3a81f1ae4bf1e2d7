/*
 * Stand-in for the outside class net.iharder.dnd.FileDrop, which no registry serves here.
 * Own code on java.awt.dnd with only the members the program calls: files dropped on a
 * component are handed to its listener.
 */
package net.iharder.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

public class FileDrop {

	public interface Listener {
		void filesDropped(File[] files);
	}

	public FileDrop(Component component, final Listener listener) {
		new DropTarget(component, new DropTargetAdapter() {
			public void drop(DropTargetDropEvent e) {
				if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					List<?> list = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					listener.filesDropped(list.toArray(new File[0]));
					e.dropComplete(true);
				} catch (Exception ex) {
					e.dropComplete(false);
				}
			}
		});
	}
}
