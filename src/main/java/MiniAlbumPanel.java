import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This is the panel that displays the mini album page that allows a user
 * to save the picutre that it is in.
 */
public class MiniAlbumPanel extends JPanel implements ActionListener {

	private static ResourceBundle resources;
	/**
	 * Shared by every panel in this JVM: the last directory taken from a save field, used as the
	 * default directory for the next panel's save name. It stays null until a field has been
	 * checked.
	 */
	private static String photoPath;

	// object fields
	MiniAlbumCanvas canvas;

	JCheckBox diffuseCheckBox;
	FileChoosePanel destFilePan;
	JButton saveButton;

	static {
		// initialize constatnts
		try {
			resources = ResourceBundle.getBundle("resources.MiniAlbumPanel",
					Locale.getDefault());
		} catch (MissingResourceException e) {
			System.err.println("resources/MiniAlbumPanel.properties not found");
			// A missing bundle ends the process while the class loads, so every getString call
			// below can assume resources is set.
			System.exit(1);
		}
		photoPath = null;
	}

	public MiniAlbumPanel(String photoName) {

		// set the border
		setBorder(BorderFactory.createEtchedBorder());

		// use the grid-bag layout
		GridBagLayout gb = new GridBagLayout();
		setLayout(gb);
		GridBagConstraints c = new GridBagConstraints();

		// create the canvas
		canvas = new MiniAlbumCanvas(photoName);

		// add the compoonent
		c.anchor = GridBagConstraints.WEST;
		// Column 0 with RELATIVE rows and REMAINDER width puts each component on its own
		// full-width row, in the order added.
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(canvas, c);
		add(canvas);

		// create the diffuse button
		diffuseCheckBox = new JCheckBox(resources.getString("DiffuseLable"));

		// add the compoonent
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(diffuseCheckBox, c);
		add(diffuseCheckBox);

		// add a listener for the diffuse button
		diffuseCheckBox.addActionListener(this);

		// create the save picture panel
		destFilePan = new FileChoosePanel(resources.getString("MABLabel"));

		// add the compoonent
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The constraints object is reused, so fill stays HORIZONTAL for the save button as well.
		c.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(destFilePan, c);
		add(destFilePan);

		// add a listener for the save picutre field
		destFilePan.getFileNameField().addActionListener(this);

		// create the save button
		saveButton = new JButton(resources.getString("Save"));

		// add the compoonent
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(saveButton, c);
		add(saveButton);

		// disable the save button
		saveButton.setEnabled(false);

		// add a listener for the save button
		saveButton.addActionListener(this);

		// initialize the save picture filed
		File pictureFile;
		// Example: photo "/pics/cat.jpg" with photoPath "/albums" gives "/albums/cat.jpg.mab";
		// with no photoPath it gives "/pics/cat.jpg.mab".
		if (photoPath != null) {
			// we have previously visited a directory - use it as default
			File picTestFile = new File(photoName);
			pictureFile = new File(photoPath, picTestFile.getName() + ".mab");
		} else {
			// no previously visited directories - initialize it with the same
			// name as the photo file with a different suffix
			pictureFile = new File(photoName + ".mab");
		}
		destFilePan.getFileNameField().setText(pictureFile.getPath());

	}

	/**
	 * Main AWT event processing method
	 *
	 * @param evt
	 *            the AWT event that has been generated
	 */
	public void actionPerformed(ActionEvent evt) {

		Object source = evt.getSource();

		if (source == diffuseCheckBox) {
			// the diffuse button has been clicked - set the diffused algorithm
			// that we are using
			new Thread(new SetDiffuseTask()).start();

		} else if (source == destFilePan.getFileNameField()) {
			// someone changed the text in the field - let's re-calculate
			saveButton.setEnabled(false);
			// With no file the save button stays disabled. A name with no parent directory also
			// leaves it disabled unless the file itself is writable.
			File saveFile = destFilePan.getFile();
			if (saveFile != null) {
				// get the file's parent directory
				File parent = saveFile.getParentFile();
				// get the save button enabled
				if (saveFile.canWrite()) {
					// file already exists: enable if not a directory
					saveButton.setEnabled(!saveFile.isDirectory());
				} else if (parent != null) {
					// check if we can write to the directory
					saveButton.setEnabled(parent.canWrite()
							&& !saveFile.isDirectory());
				}
				// The directory is remembered even when saving stays disabled.
				if (parent != null) {
					// save the parent directory as the current one
					photoPath = parent.getPath();
				}
			}
		} else if (source == saveButton) {
			// the save button is clicked - lets save the album file
			try {
				// initialize the file output stream
				FileOutputStream fout = new FileOutputStream(destFilePan
						.getFile());
				LZPBOutStream out = new LZPBOutStream(fout);

				// do the saving
				canvas.save(out);

				// close the streams
				out.close();
				fout.close();
			} catch (IOException e) {
				// A failed save is only printed; the panel shows nothing to the user.
				System.out.println("Caught exception" + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Run the mini album panel
	 */
	public static void main(String[] a) {
		try {
			// check the command line arguments
			if (a.length != 1) {
				// Anything but exactly one argument prints the usage line and exits with status 0.
				System.out.println("Usage: java MiniAlbumPanel file");
				System.exit(0);
			}

			// check the jdk version for swing compatibility
			if (System.getProperty("java.version").compareTo("1.1.2") < 0) {
				System.out
						.println("!!!WARNING: Swing must be run with a 1.1.2 or higher version VM!!!");
			}

			// create the window
			MiniAlbumPanel pan = new MiniAlbumPanel(a[0]);

			// show the window
			JFrame f = new JFrame();
			f.setBackground(Color.lightGray);
			f.getContentPane().setLayout(new BorderLayout());
			f.getContentPane().add("Center", pan);
			f.addWindowListener(new AppCloser());
			f.pack();
			// The fixed size set after pack replaces the packed size.
			f.setSize(178, 325);
			f.show();

		} catch (Throwable e) {
			System.out.println("Caught exception" + e);
			e.printStackTrace();
		}
	}

	/**
	 * A main application closer
	 */
	protected static final class AppCloser extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// Closing a frame that has this listener ends the whole JVM.
			System.exit(0);
		}
	}

	/**
	 * This task changes the diffuse property of the canvas
	 */
	protected class SetDiffuseTask implements Runnable {
		/**
		 * Runs on its own thread. The box is disabled while the canvas reprocesses, so further
		 * clicks cannot start an overlapping task. getSelectedObjects is non-null only when the
		 * box is checked.
		 */
		public void run() {
			// disable the diffuse button
			diffuseCheckBox.setEnabled(false);

			// do the reprocessing
			canvas.setDiffuse(diffuseCheckBox.getSelectedObjects() != null);

			// enable the diffuse button
			diffuseCheckBox.setEnabled(true);
		}
	}

}
