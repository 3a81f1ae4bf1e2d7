package app.dialogs2;

/**
 * Callbacks for when a FunctionNode and its HueLabel become selected or deselected.
 */
interface SelectionListener
{
	abstract void onSelected(FunctionNode node, HueLabel label);
	
	abstract void onDeselected(FunctionNode node, HueLabel label);
}
