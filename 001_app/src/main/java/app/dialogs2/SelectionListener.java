package app.dialogs2;

/**
 * Callbacks for when a ItemList and its HueLabel become selected, or the row is double-clicked.
 */
interface SelectionListener
{
	abstract void onSelected(ItemList node, HueLabel label);
	
	abstract void onActivated(ItemList node, HueLabel label);
}
