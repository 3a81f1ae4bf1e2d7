/*
 * Lets the user calibrate motors with a forward slider and a back slider, each ranging from -120
 * to 120, and stores the result through BlockGenerator. Every slider change reaches
 * onValueChanged, which splits the signed value into the shared four-byte motorValues array.
 * applyCalibration fills that array from stored settings and turns it back into slider positions.
 * The arrow buttons nudge a slider by one step. The save button hands the array to saveSettings
 * and reports the status message.
 */
package app.dialogs2;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JLabel;

import app.codegen.BlockGenerator;
import app.codegen.Language;
import app.ui.ImageButton;
import app.ui.ImagePanel;
import app.ui.Slider;
import app.ui.SliderListener;
import valneLor.EditorLayout;

public final class CalibrationDialog extends JDialog implements MouseListener, SliderListener
{
	public static CalibrationDialog instance;

	private FormPanel panel;

	private ImageButton saveButton;

	private Slider forwardSlider;
	private Slider backSlider;

	private JLabel forwardValue;
	private JLabel backValue;

	private JLabel forwardLabel;
	private JLabel backLabel;

	private ImageButton leftArrowForward;
	private ImageButton rightArrowForward;
	private ImageButton leftArrowBack;
	private ImageButton rightArrowBack;

	/**
	 * Indices 0 and 2 hold the negative and positive parts of the forward slider, and indices 1
	 * and 3 hold those of the back slider. After onValueChanged, at most one entry of each pair is
	 * non-zero.
	 */
	private byte[] motorValues;

	public CalibrationDialog()
	{
		panel = new FormPanel(436, 400);
		motorValues = new byte[4];

		this.setModal(true);
		this.setResizable(false);
		this.setTitle(Language.translate("Calibrar los motores"));
		this.add(panel);
		this.pack();
		this.setLocationRelativeTo(null);

// ------------ Botones ---------------

		saveButton = panel.addTextButton(Language.resourcePath("/Principal/BotonGuardar.png"), 8, 344, Language.translate("Escribir datos en la memoria de Robi"), this);

		// The picture sits between the two slider rows. Auto sizing is disabled so that the
		// explicit scaled 100 by 135 size is kept.
		ImagePanel imagePanel = panel.addImagePanel(EditorLayout.robiIcon.getImage(), 168, 100, "");
		imagePanel.disableAutoSize(true);
		imagePanel.setSize(EditorLayout.scaleToScreen(100), EditorLayout.scaleToScreen(135));
		
// ------------ Sliders ---------------

		forwardSlider = new Slider(true, -120, 120, 0);
		// Bounds are given in unscaled units and converted by EditorLayout, the same way as the
		// buttons and labels.
		EditorLayout.setScaledBounds(forwardSlider, 20, 50, 400, 30);
		forwardSlider.setListener(this);
		panel.add(forwardSlider);
		
		backSlider = new Slider(true, -120, 120, 0);
		EditorLayout.setScaledBounds(backSlider, 20, 250, 400, 30);
		backSlider.setListener(this);
		panel.add(backSlider);

		// The marker sits near the middle of the slider (x 218 against a slider spanning 20 to
		// 420). Because the range is symmetric, that middle is value 0. It gets no listener, so
		// clicks on it do nothing.
		panel.addTextButton("/Recursos/DialogoCalibrar/Marcador.png", 218, 50, null);
		panel.addTextButton("/Recursos/DialogoCalibrar/Marcador.png", 218, 250, null);
		
		leftArrowForward = panel.addTextButton("/Recursos/DialogoCalibrar/FlechaIzquierda.png", 8, 53, this);
		rightArrowForward = panel.addTextButton("/Recursos/DialogoCalibrar/FlechaDerecha.png", 416, 53, this);
		
		leftArrowBack = panel.addTextButton("/Recursos/DialogoCalibrar/FlechaIzquierda.png", 8, 253, this);
		rightArrowBack = panel.addTextButton("/Recursos/DialogoCalibrar/FlechaDerecha.png", 416, 253, this);
		
// ------------ Etiquetas ---------------

		forwardValue = panel.addLabel("0", 20, 20, 400, 30, JLabel.CENTER);
		backValue = panel.addLabel("0", 20, 280, 400, 30, JLabel.CENTER);

		// Z-order index 0 brings each arrow to the front, so it draws over the slider end it
		// overlaps.
		panel.setComponentZOrder(leftArrowForward, 0);
		panel.setComponentZOrder(rightArrowForward, 0);
		panel.setComponentZOrder(leftArrowBack, 0);
		panel.setComponentZOrder(rightArrowBack, 0);
		
		forwardLabel = panel.addLabel(Language.translate("Hacia adelante"), 20, -5, 400, 30, JLabel.CENTER);
		backLabel = panel.addLabel(Language.translate("Hacia atras"), 20, 305, 400, 30, JLabel.CENTER);

		// Matches the sliders' starting value of 0.
		motorValues[0] = 0;
		motorValues[1] = 0;
		motorValues[2] = 0;
		motorValues[3] = 0;
	}

	/**
	 * Only the translatable texts and the save image are refreshed. The value labels show plain
	 * numbers and need no update.
	 */
	public void refreshTexts()
	{
		this.setTitle(Language.translate("Calibrar los motores"));

		saveButton.setImageResource(Language.resourcePath("/Principal/BotonGuardar.png"));
		saveButton.setToolTipText(Language.translate("Escribir datos en la memoria de Robi"));

		forwardLabel.setText(Language.translate("Hacia adelante"));
		backLabel.setText(Language.translate("Hacia atras"));
	}
	
	/**
	 * On success, each slider is set to its positive part minus its negative part. For example,
	 * stored values [5, 0, 0, 7] give forward -5 and back 7. Exceptions from setValue are ignored
	 * and the method still returns true. On failure it returns false only when loadSettings left
	 * statusMessage empty.
	 */
	public boolean applyCalibration()
	{
		if (BlockGenerator.loadSettings(motorValues))
		{
			try
			{
				forwardSlider.setValue(motorValues[2] - motorValues[0]);
				backSlider.setValue(motorValues[3] - motorValues[1]);
			}
			catch (Exception e)
			{
			}
			
			return true;
		}
		else
		{
			if (BlockGenerator.statusMessage.equals(""))
				return false;
			else
				return true;
		}
	}

//---------------------------- Acciones -----------------------------

	@Override
	public void mouseClicked(MouseEvent event)
	{
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
	}

	/**
	 * Respuesta al click sobre la pantalla.
	 */
	@Override
	public void mouseReleased(MouseEvent event)
	{
		// Releases on a disabled component, or outside the component's area (a press dragged off a
		// button), are ignored.
		if (event.getComponent().isEnabled() == false)
			return;

		if (event.getComponent().contains(event.getX(), event.getY()) == false)
			return;

		// Each arrow moves its slider by one step and never past the slider's minimum or maximum.
		if (event.getSource() == leftArrowForward)
		{
			if (forwardSlider.getValue() > forwardSlider.getMin())
				forwardSlider.setValue(forwardSlider.getValue() - 1);
		}
		if (event.getSource() == rightArrowForward)
		{
			if (forwardSlider.getValue() < forwardSlider.getMax())
				forwardSlider.setValue(forwardSlider.getValue() + 1);
		}

		if (event.getSource() == leftArrowBack)
		{
			if (backSlider.getValue() > backSlider.getMin())
				backSlider.setValue(backSlider.getValue() - 1);
		}
		if (event.getSource() == rightArrowBack)
		{
			if (backSlider.getValue() < backSlider.getMax())
				backSlider.setValue(backSlider.getValue() + 1);
		}
		else if (event.getSource() == saveButton)
		{
			// On success the status message is shown. On failure an error dialog appears only if a
			// status message was set.
			if (BlockGenerator.saveSettings(motorValues))
				MessageDialog.show(BlockGenerator.statusMessage);
			else
			{
				if (!BlockGenerator.statusMessage.equals(""))
					MessageDialog.showWithTitle(Language.translate("Error"), Language.translate("ERROR") + ": " + BlockGenerator.statusMessage);
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
	}

	/**
	 * The value fits in a byte because the slider range is -120 to 120. For example, -30 gives
	 * motorValues[0] = 30 and motorValues[2] = 0, and the label reads "30". The label shows only
	 * the magnitude, so the direction is carried by which array slot is set.
	 */
	@Override
	public void onValueChanged(Slider slider)
	{
		if (slider == forwardSlider)
		{
			byte value = (byte) forwardSlider.getValue();
			if (value >= 0)
			{
				motorValues[0] = 0;
				motorValues[2] = value;
				forwardValue.setText(Integer.toString(value));
			}
			else
			{
				motorValues[0] = (byte) -value;
				motorValues[2] = 0;
				forwardValue.setText(Integer.toString(-value));
			}
		}
		else if (slider == backSlider)
		{
			byte value = (byte) backSlider.getValue();
			if (value >= 0)
			{
				motorValues[1] = 0;
				motorValues[3] = value;
				backValue.setText(Integer.toString(value));
			}
			else
			{
				motorValues[1] = (byte) -value;
				motorValues[3] = 0;
				backValue.setText(Integer.toString(-value));
			}
		}
	}
}
