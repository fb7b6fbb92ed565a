/*
 * Desktop window with one button per row of a CSV file, each showing a title and icon. A click
 * runs the row's script on a new thread through one shared ScriptRunner that logs to a
 * ScriptLogger. The window size is read from a properties file at start and written back on close.
 * Closing then exits the process unless exitOnClose is false.
 */
package veldavik;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * VeldaVik Launchpad reads the launchpad.csv file and displays a button 
 * with a title and icon image for each one in the file...
 * ...clicking on the button will then run the script...
 *
 */
public class VeldaVikLaunchpad {
	private static String launchpadPropertiesFile = "settings/launchpad.properties";
	private static String launchpadDataFile = "settings/launchpad.csv";
	
	private JFrame mainFrame;
	private ScriptRunner scriptRunner;
	private String scriptPath = null;
	private Properties properties;
	private boolean exitOnClose = true;
	private String propertiesFilename = null;
	
	public VeldaVikLaunchpad(String launchpadTitle, String propertiesFilename, String csvFilename) {
		this.propertiesFilename = propertiesFilename;
		// One runner serves every button, so clicks while a script is running start further
		// threads on the same runner.
		scriptRunner = new ScriptRunner(new ScriptLogger());
		
		try {
			// Read Properties...
			properties = new Properties();
			FileInputStream in = new FileInputStream(propertiesFilename);
			properties.load(in);
			in.close();			
		} catch (Exception e) {
			// Ignore...
		}
		
		// Main Screen ...
		mainFrame = new JFrame(launchpadTitle);
		mainFrame.setLayout(new FlowLayout());
		mainFrame.getContentPane().setBackground(Color.BLACK);
		mainFrame.getContentPane().setForeground(Color.WHITE);
    	
        List<Image> imageIcons = new ArrayList<Image>();
        
        // Several sizes let the platform choose a fitting icon for the title bar and task bar.
        imageIcons.add(new ImageIcon("icons/gear16.png").getImage());
        imageIcons.add(new ImageIcon("icons/gear24.png").getImage());
        imageIcons.add(new ImageIcon("icons/gear32.png").getImage());
        imageIcons.add(new ImageIcon("icons/gear48.png").getImage());
        imageIcons.add(new ImageIcon("icons/gear64.png").getImage());
        
        mainFrame.setIconImages(imageIcons);
						
		try {
			// Each row becomes a Properties keyed by column name. A missing column gets
			// placeholder text, and if reading fails part way, the buttons already added stay and
			// a message names the file.
			CSVReader csvReader = new CSVReader(csvFilename);

			while (csvReader.hasNext()) {
				Properties parameters = csvReader.next();
				
				String title = parameters.getProperty("title", "No title");
				String script = parameters.getProperty("script", "No script");
				String image = parameters.getProperty("image", "No image");
				mainFrame.add(createButton(title, image, script));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mainFrame, "Failed to read " + csvFilename);
		}
		
	    // Set window size from properties...
	    int width = Integer.parseInt(properties.getProperty("width", "420"));
	    int height = Integer.parseInt(properties.getProperty("height", "420"));
	    
	    mainFrame.setSize(width, height);
		mainFrame.setVisible(true);
		
	    mainFrame.addWindowListener(new MyWindowListener());
	}

	public static void main(String[] args) {
		new VeldaVikLaunchpad("VeldaVik Launchpad", 
				launchpadPropertiesFile, launchpadDataFile);
	}
	
    class MyWindowListener extends WindowAdapter 
		{
		 @Override
		 public void windowClosing(WindowEvent e) {
			 // The saved size becomes the starting size next time; a write failure is ignored.
			 int width = (int)mainFrame.getSize().getWidth();
			 int height = (int)mainFrame.getSize().getHeight();
			 properties.setProperty("width", Integer.toString(width));
			 properties.setProperty("height", Integer.toString(height));
		    	
			 try {
		    	 FileOutputStream out = new FileOutputStream(propertiesFilename);
			     if (out != null) {
			    	 properties.store(out, null);
			    	 out.close();
			     }
		     } catch (Exception e1) {}
	    	
			 // Set exitOnClose to false to hide the window instead of ending the whole process.
			 if (exitOnClose) {
				 System.exit(0);
			 } else {
				 mainFrame.setVisible(false);
			 }
		 }
	}
	
	private JButton createButton(String text, String iconPath, String script) {
		JButton button = new JButton(text, new ImageIcon(iconPath));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		// Transparent and borderless so the black background shows, with white text under the
		// icon.
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusable(false);
		button.setForeground(Color.WHITE);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Run the VeldaVik script...
				scriptPath = script;
				Thread runner = new RunnerThread();
				runner.start();
			}
		});
		
		return button;
	}
	
	class RunnerThread extends Thread {
		// Taken when the button is clicked, before another click can change scriptPath
		private String script = scriptPath;

		@Override
		public void run() {
			// Same form as a command line that names only the script, with no flags.
			String args[] = new String[1];
			args[0] = script;
			scriptRunner.runScript(args);
		}
	
    }

	public boolean isExitOnClose() {
		return exitOnClose;
	}

	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}
}
