import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Represents a file name text field and "Browse" button which enables a JFileChooser
public class FileChoosePanel extends JPanel implements ActionListener {

    // Text Field to show text
    ActiveTextField fileName;
    // "Browse" button component
    JButton browse;

    private  static ResourceBundle resources;

    static {
        // Loaded once per class. Without the bundle, the whole program exits with status 1 while
        // this class is being loaded.
        try {
            // Find the strings depending on the current locale
            resources = ResourceBundle.getBundle(
                "resources.FileChoosePanel", Locale.getDefault());
        } catch (MissingResourceException eMRE) {
            System.err.println(
                "resources/FileChoosePanel.properties not found");
            System.exit(1);
        }
    }

    public FileChoosePanel(String label) {

        super(true);

        setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        fileName = new ActiveTextField();
        JLabel fileLabel = new JLabel(label);
        fileLabel.setLabelFor(fileName);

        // The bundle must hold the key "Browse", or construction throws MissingResourceException.
        browse = new JButton(resources.getString("Browse"));
        browse.addActionListener(this);

        add(fileLabel);
        add(fileName);
        add(browse);
    }

    // Returns the text field so the user can handle ActionEvents
    public ActiveTextField getFileNameField() {
        return fileName;
    }

    // Returns the text in the FileName Field as a file
    public File getFile() {
        return new File(fileName.getText());
    }

    @Override
    public void setEnabled(boolean enable) {
        browse.setEnabled(enable);
        fileName.setEditable(enable);
    }

    // Opens a file chooser and updates the text field accordingly
    @Override
    public void actionPerformed(ActionEvent e) {

        JFileChooser fileDialog = new JFileChooser();

        // Set the initial directory to the parent of the current file
        File f = new File(fileName.getText());
        // A File is never null here. Its parent is null for empty text or a bare name, and the
        // chooser then opens in the user's default directory.
        if (f != null) {
            fileDialog.setCurrentDirectory(f.getParentFile());
        }

        int choice = fileDialog.showDialog(this, null);

        File file = fileDialog.getSelectedFile();
        // Cancel or close keeps the old text. setText fires action events through ActiveTextField.
        if (choice == JFileChooser.APPROVE_OPTION && file != null) {
            fileName.setText(file.getAbsolutePath());
        }
    }
}
