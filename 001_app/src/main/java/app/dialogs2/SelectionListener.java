package app.dialogs2;

/**
 * Callbacks for when a ItemList and its HueLabel become selected or deselected.
 */
interface SelectionListener
{
	abstract void onSelected(ItemList node, HueLabel label);
	
	abstract void onDeselected(ItemList node, HueLabel label);
}
