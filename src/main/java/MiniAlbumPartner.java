import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This is the user interface of the mini album generator
 */
public class MiniAlbumPartner extends JPanel implements ActionListener {

	// constatnts
	private static ResourceBundle resources;

	FileChoosePanel srcFilePan;

	static {
		// initialize constatnts
		try {
			resources = ResourceBundle
					.getBundle("resources.MiniAlbumPartner", Locale.getDefault());
		} catch (MissingResourceException e) {
			System.err
					.println("resources/MiniAlbumPartner.properties not found");
			// A missing bundle ends the process while the class loads, so later getString calls
			// can assume resources is set.
			System.exit(1);
		}

	}

	public MiniAlbumPartner() {

		// set the border
		setBorder(BorderFactory.createEtchedBorder());

		// use the grid layout
		setLayout(new GridLayout(1, 1));

		// add a component that chooses the picture file
		srcFilePan = new FileChoosePanel(resources.getString("PictureLable"));

		// disable the text field
		srcFilePan.getFileNameField().setEnabled(false);
		// The disabled field takes no typing, and this is the only place the panel registers
		// itself as a listener.
		srcFilePan.getFileNameField().addActionListener(this);

		// add the panel to the window
		add(srcFilePan);

	}

	/**
	 * Main AWT event processing method
	 *
	 * @param evt
	 *            the AWT event that has been generated
	 */
	public void actionPerformed(ActionEvent evt) {

		// get the picture file
		File srcFile = srcFilePan.getFile();

		// Missing or unreadable files are ignored without a message. Each accepted event opens
		// another album window on a new thread.
		if (srcFile != null && srcFile.canRead()) {
			// we have something - let's go ahead
			new Thread(new CreateAlbumTask()).start();
		}

	}

	/**
	 * Run the MiniAlbumPartner
	 */
	public static void main(String[] a) {
		try {
			// check the jdk version for swing compatibility
			if (System.getProperty("java.version").compareTo("1.1.2") < 0) {
				System.out
						.println("!!!WARNING: Swing must be run with a 1.1.2 or higher version VM!!!");
			}

			// create the window
			MiniAlbumPartner pan = new MiniAlbumPartner();

			// show the window
			JFrame f = new JFrame();
			f.setTitle(resources.getString("Title"));
			f.setBackground(Color.lightGray);
			f.getContentPane().setLayout(new BorderLayout());
			f.getContentPane().add("Center", pan);
			f.addWindowListener(new AppCloser());
			f.pack();
			// The fixed size set after pack replaces the packed size.
			f.setSize(408, 105);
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
			System.exit(0);
		}
	}

	/**
	 * This task is responsible for creating the album
	 */
	protected class CreateAlbumTask implements Runnable {
		public void run() {

			String photoFileName = srcFilePan.getFile().getPath();

			// create a panel for the mini album
			MiniAlbumPanel pan = new MiniAlbumPanel(photoFileName);

			// This frame has no AppCloser, so closing an album window leaves the application
			// running.
			JFrame f = new JFrame();
			f.setTitle(photoFileName);
			f.setBackground(Color.lightGray);
			f.getContentPane().setLayout(new BorderLayout());
			f.getContentPane().add("Center", pan);
			f.pack();
			f.setSize(178, 325);
			f.show();
		}
	}

}
