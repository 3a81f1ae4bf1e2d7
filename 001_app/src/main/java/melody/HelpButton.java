/*
 * Tool button whose popup selection either opens the function edit dialog or enters tool mode 28
 * with this button's cursor.
 */
package melody;

import java.awt.Color;

import app.dialogs2.FunctionEditDialog;
import valneLor.EditorLayout;
import valneLor.Principal;

public final class HelpButton extends ToolButton{
	public HelpButton(String path, int x, int y, int ordinal, Color registerBorderColour){
		super(path, x, y, ordinal, registerBorderColour);
	}

	@Override
	public final void onSelect(PopupMenu source, int index){
		// Entry 0 opens the dialog; every other entry ignores its index.
		if(index == 0){
			FunctionEditDialog.showDialog();
		}else{
			EditorLayout.selectedToolMode = 28;
			Principal.instance.setCursor(EditorLayout.cursors[cursorIndex]);
		}
	}
}
