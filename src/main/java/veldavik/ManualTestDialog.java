/*
 * Shows an always-on-top window with the HTML instruction for one manual test step, a box for the
 * tester's result text and Pass, Fail and Fail All buttons. setInstruction or showDialog(String)
 * opens a step by enabling the buttons and the result box. A button press, or closing the window
 * while Pass is still enabled, sends the typed text once to the ManualResponseInterface and
 * returns every control to the idle state. An enabled Pass button is the shared marker that a step
 * is still waiting for an answer.
 */
package veldavik;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

public class ManualTestDialog extends JDialog implements ActionListener {

	private JEditorPane instructionTextArea = null;
	private JTextArea resultTextArea = null;
	private JButton passButton;
	private JButton failButton;
	private JButton failAllButton;

	/**
	 * Receives the typed result through handlePassResponse, handleFailResponse or
	 * handleFailAllResponse when a step is answered.
	 */
	private ManualResponseInterface manualResponse;
	/**
	 * Read only while the buttons are built in createGui, so setCompleteAllOption after
	 * construction leaves the buttons as they are.
	 */
	private boolean completeAllOption;
	
	
	public ManualTestDialog(ManualResponseInterface manualResponse, boolean completeAllOption) {
		super();
		this.manualResponse = manualResponse;
		this.completeAllOption = completeAllOption;
		createGui();
	}

	/**
	 * Clears both text areas but leaves the button states untouched, so the window opens with no
	 * pending step unless setInstruction is called later.
	 */
	public void showDialog() {
		instructionTextArea.setText("");
		resultTextArea.setText("");
		setVisible(true);
	}

	public void showDialog(String instruction) {
		setInstruction(instruction);
		setVisible(true);
	}
	
	public void hideDialog() {
		setVisible(false);
	}
	
	/**
	 * Unlike hideDialog, this releases the window's native resources.
	 */
	public void disposeDialog() {
		setVisible(false);
		dispose();
	}
	
	private void createGui() {
		
		setSize(new Dimension(440, 380));
		setTitle("Manual Test");
		setAlwaysOnTop(true);
		// Routes the close box through WindowEventHandler so that closing the window answers a
		// pending step.
		addWindowListener(new WindowEventHandler());
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		getContentPane().add(mainPanel);
		
		JLabel label = new JLabel("Instruction:", SwingConstants.LEFT);
		JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flowPanel.setPreferredSize(new Dimension(360, 22));
		flowPanel.setMaximumSize(new Dimension(2000, 22));
		mainPanel.add(flowPanel);
		flowPanel.add(label);
		
		instructionTextArea = new JEditorPane("text/html", "");
		// Makes the Arial font set below apply to HTML text that names no font of its own.
		instructionTextArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES , Boolean.TRUE);
		instructionTextArea.setFont(new Font("Arial", Font.PLAIN , 12));
		instructionTextArea.setEditable(false);
		
		JScrollPane sp = new JScrollPane(instructionTextArea);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setMinimumSize(new Dimension(40,40));
		sp.setPreferredSize(new Dimension(340, 100));
		mainPanel.add(sp);
		
		try {
			// Relative links and images in the instruction HTML resolve against ScriptRunner's
			// current directory; if the base URL can't be built, the error text fills the pane
			// until the next setText replaces it.
			HTMLDocument doc = (HTMLDocument)instructionTextArea.getDocument();
			File currentDir = new File(ScriptRunner.getCurrentDir());
			doc.setBase(currentDir.toURI().toURL());
		} catch (Exception e) {
			instructionTextArea.setText(e.getMessage());
		}
		
		instructionTextArea.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only clicks open the link in the desktop browser; hover events are skipped, and
				// a missing desktop or bad URL leaves the click doing nothing.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());    
					} catch (Exception e1) {
						// Ignore
					}
				} 
			}
		});
		
		// Starts read-only; setInstruction makes it editable for the tester.
		resultTextArea = new JTextArea(1, 1);
		resultTextArea.setLineWrap(true);
		resultTextArea.setWrapStyleWord(true);
		
		resultTextArea.setFont(getFont());
		resultTextArea.setEditable(false);
		
		
		flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flowPanel.setPreferredSize(new Dimension(360, 22));
		flowPanel.setMaximumSize(new Dimension(2000, 22));
		mainPanel.add(flowPanel);
		
		label = new JLabel("Result:", SwingConstants.LEFT);
		flowPanel.add(label);
		
		sp = new JScrollPane(resultTextArea);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setMinimumSize(new Dimension(40,40));
		sp.setPreferredSize(new Dimension(360, 50));
		mainPanel.add(sp);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		// mainPanel went into the content pane's centre, so the buttons sit below it along the
		// bottom edge.
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			
		passButton = createButton(this, "Pass");
		failButton = createButton(this, "Fail");
		failAllButton = createButton(this, "Fail All");
		
		// Pass stays disabled until the first instruction, which tells windowClosing that there is
		// nothing to answer yet.
		passButton.setEnabled(false);
		buttonPanel.add(passButton);
		buttonPanel.add(failButton);
		buttonPanel.add(failAllButton);
		
		if (completeAllOption) {
			// Disable the Fail Button...
			failButton.setEnabled(false);
			buttonPanel.add(failAllButton);
		}
	}
	
	public void setInstruction(String instruction) {		
		instructionTextArea.setText(instruction);
		// All three buttons are enabled here, Fail included, whatever completeAllOption set in
		// createGui.
		passButton.setEnabled(true);
		failButton.setEnabled(true);
		failAllButton.setEnabled(true);
		// Puts keyboard focus on Pass so the tester can confirm the step without the mouse.
		passButton.requestFocus();
		resultTextArea.setEditable(true);
		resultTextArea.setText("");
	}
	
	/**
	 * Closing the window counts as a Fail, with whatever result text was typed, unless the step
	 * was already answered.
	 */
	class WindowEventHandler extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			if (passButton.isEnabled()) {
				manualResponse.handleFailResponse(getResult());
			}
			// Same idle reset as after a button press in actionPerformed.
			instructionTextArea.setText("");
			passButton.setEnabled(false);
			failButton.setEnabled(false);
			failAllButton.setEnabled(false);
			resultTextArea.setEditable(false);
		}
    }
	
	protected JButton createButton(Container parent, String label) {
		JButton button = new JButton(label);
		// The cast requires parent to implement ActionListener; every call here passes this
		// dialog.
		button.addActionListener((ActionListener) parent);
		return button;
	}

	/**
	 * Each branch reports the result and then applies the same idle reset as windowClosing, so a
	 * change to the idle state has to be made in all four places.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == passButton) {
			manualResponse.handlePassResponse(getResult());
			instructionTextArea.setText("");
			passButton.setEnabled(false);
			failButton.setEnabled(false);
			failAllButton.setEnabled(false);
			resultTextArea.setEditable(false);
		}
		
		if (e.getSource() == failButton) {
			manualResponse.handleFailResponse(getResult());
			instructionTextArea.setText("");
			passButton.setEnabled(false);
			failButton.setEnabled(false);
			failAllButton.setEnabled(false);
			resultTextArea.setEditable(false);
		}
		
		if (e.getSource() == failAllButton) {
			manualResponse.handleFailAllResponse(getResult());
			instructionTextArea.setText("");
			passButton.setEnabled(false);
			failButton.setEnabled(false);
			failAllButton.setEnabled(false);
			resultTextArea.setEditable(false);
		}
	}
	
	public String getResult() {
		// The text as typed, which may be empty if the tester wrote nothing.
		return resultTextArea.getText();
	}

	public boolean isCompleteAllOption() {
		return completeAllOption;
	}

	public void setCompleteAllOption(boolean completeAllOption) {
		this.completeAllOption = completeAllOption;
	}
}
