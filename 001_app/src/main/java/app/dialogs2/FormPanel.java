/*
 * Null-layout panel for dialog bodies. Each add helper takes unscaled positions and sizes,
 * converts them with EditorLayout.scaleToScreen and places the new component at absolute bounds,
 * so the order of the add calls sets the component order. paint draws the shared background image
 * of Principal.instance, scaled to cover the panel and centered, then paints the children over it.
 * refreshLabels reapplies the theme color to the labels afterwards, and setLabelText changes a
 * label's text.
 */
package app.dialogs2;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

import app.ui.ImageButton;
import app.ui.ImagePanel;
import valneLor.EditorLayout;
import valneLor.Principal;

public class FormPanel extends JPanel
{
	public FormPanel(int width, int height)
	{
		this.setPreferredSize(new Dimension(
				EditorLayout.scaleToScreen(width),
				EditorLayout.scaleToScreen(height)));
		// With no layout manager, components keep the bounds the add helpers give them, and pack
		// uses the preferred size set above.
		this.setLayout(null);
	}
	
	public final void refreshLabels()
	{
		Component component;
		for(int i = 0; i < this.getComponentCount(); i++)
		{
			// The catch covers a component removed between the count check and getComponent.
			try
			{
				component = this.getComponent(i);
				if(component instanceof JLabel)
				{
					EditorLayout.applyThemeColor((JLabel)component);
				}
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				// skip components that are no longer there
			}
		}
	}
	
	/**
	 * Finds the i-th JLabel in add order, counting only labels, and sets its text. Returns false
	 * when there are fewer than i + 1 labels. Example: with label, text field, label, i = 1
	 * changes the second label.
	 */
	public final boolean setLabelText(String text, int i)
	{
		Component component;
		int visibleIndex = 0;
		for(int j = 0; j < this.getComponentCount(); j++)
		{
			try
			{
				component = this.getComponent(j);
				if(component instanceof JLabel)
				{
					if(visibleIndex == i)
					{
						((JLabel)component).setText(text);
						return true;
					}
					visibleIndex++;
				}
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				// skip components that are no longer there
			}
		}
		return false;
	}
	
	public final ImageButton addImageButton(Image source, int x, int y, String tooltip, MouseListener mouseListener)
	{
		ImageButton button = new ImageButton(source, x, y);
		button.addMouseListener(mouseListener);
		button.setToolTipText(tooltip);
		this.add(button);
		return button;
	}
	
	public final ImageButton addImageButton(Image source, int x, int y, MouseListener mouseListener)
	{
		return addImageButton(source, x, y, "", mouseListener);
	}
	
	public final ImageButton addTextButton(String text, int x, int y, String tooltip, MouseListener mouseListener)
	{
		ImageButton button = new ImageButton(text, x, y);
		button.addMouseListener(mouseListener);
		button.setToolTipText(tooltip);
		this.add(button);
		return button;
	}
	
	public final ImageButton addTextButton(String text, int x, int y, MouseListener mouseListener)
	{
		return addTextButton(text, x, y, "", mouseListener);
	}
	
	public final ImagePanel addImagePanel(Image source, int x, int y, String tooltip)
	{
		ImagePanel panel = new ImagePanel(source, x, y);
		panel.setToolTipText(tooltip);
		this.add(panel);
		return panel;
	}
	
	public final ImagePanel addImagePanel(Image source, int x, int y)
	{
		return addImagePanel(source, x, y, "");
	}
	
	public final JLabel addLabel(String text, int x, int y, int width, int height, int justification)
	{
		JLabel label = new JLabel(text, justification);
		label.setBounds(EditorLayout.scaleToScreen(x), EditorLayout.scaleToScreen(y),
			EditorLayout.scaleToScreen(width), EditorLayout.scaleToScreen(height));
		label.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 22));
		EditorLayout.applyThemeColor(label);
		this.add(label);
		return label;
	}
	
	public final JComboBox addComboBox(int x, int y, int width, int height, KeyListener keyListener, ItemListener itemListener)
	{
		JComboBox comboBox = new JComboBox<>();
		// The key listener is attached to the editor component, because keys typed into an
		// editable combo box reach that inner field and not the combo box itself.
		comboBox.getEditor().getEditorComponent().addKeyListener(keyListener);
		comboBox.addItemListener(itemListener);
		comboBox.setBounds(
			EditorLayout.scaleToScreen(x),
			EditorLayout.scaleToScreen(y),
			EditorLayout.scaleToScreen(width),
			EditorLayout.scaleToScreen(height));
		comboBox.setEditable(true);
		comboBox.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 18));
		this.add(comboBox);
		return comboBox;
	}
	
	public final JTextField addTextField(int x, int y, int width, int height, MouseListener mouseListener, KeyListener keyListener, DocumentListener documentListener)
	{
		JTextField textField = new JTextField();
		textField.setBounds(
			EditorLayout.scaleToScreen(x),
			EditorLayout.scaleToScreen(y),
			EditorLayout.scaleToScreen(width),
			EditorLayout.scaleToScreen(height));
		textField.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 18));
		// The document listener fires on every change, including setText, so a listener can
		// revalidate the text however it was changed.
		textField.getDocument().addDocumentListener(documentListener);
		textField.addKeyListener(keyListener);
		textField.addMouseListener(mouseListener);
		this.add(textField);
		return textField;
	}
	
	@Override
	public void paint(Graphics canvas)
	{
		Graphics2D g2 = (Graphics2D)canvas;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float scale;
		// Picks the larger of the width and height ratios so the image covers the whole panel and
		// the overflow is cropped. Example: a 516 x 150 panel and a 1000 x 500 image give ratios
		// 0.3 and 0.516; scale 0.516 draws the image at 516 x 258 with y = -54.
		if((float)this.getHeight() / (float)Principal.instance.backgroundImage.getHeight(this)
			< (float)this.getWidth() / (float)Principal.instance.backgroundImage.getWidth(this))
		{
			scale = (float)this.getWidth() / (float)Principal.instance.backgroundImage.getWidth(this);
		}
		else
		{
			scale = (float)this.getHeight() / (float)Principal.instance.backgroundImage.getHeight(this);
		}
		// Adding 0.5 before the int cast rounds to the nearest pixel.
		final int drawableWidth = (int)((float)Principal.instance.backgroundImage.getWidth(this) * scale + 0.5),
			drawableHeight = (int)((float)Principal.instance.backgroundImage.getHeight(this) * scale + 0.5);
		g2.drawImage(Principal.instance.backgroundImage,
			(this.getWidth() - drawableWidth) / 2,
			(this.getHeight() - drawableHeight) / 2,
			drawableWidth, drawableHeight, this);
		// Children are painted after the background so they appear on top of it.
		super.paintComponents(g2);
	}
}
