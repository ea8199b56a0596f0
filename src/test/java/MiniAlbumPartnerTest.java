/*
 * Drives MiniAlbumPartner through its source file field. Typing the path of a readable picture
 * opens a frame titled with that path, whose content is a MiniAlbumPanel, while a missing file
 * opens none. The Browse button shows a JFileChooser dialog: approving a file puts its absolute
 * path in the field, and cancelling leaves the field as it was. Windows are found by scanning the
 * ones AWT lists, so closeWindows() disposes of every window after each test to keep one test's
 * frames and dialogs out of the next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class MiniAlbumPartnerTest {

    static JFrame frameTitled(String title) {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && title.equals(f.getTitle()))
                return (JFrame) f;
        return null;
    }

    // The file chooser of the dialog that Browse opens, once it shows
    static JFileChooser openChooser() {
        // A showing dialog counts only if the first component of its content pane is a file
        // chooser.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
                return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
        return null;
    }

    @AfterEach
    public void closeWindows() {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void readablePictureOpensItsAlbumWindow() throws Exception {
        File src = MiniAlbumCanvasTest.picture("partner.png", 200, 100, 0xFF0000, 0x0000FF);
        String missing = new File(src.getParent(), "missing.png").getPath();
        MiniAlbumPartner partner = new MiniAlbumPartner();
        ActiveTextField field = partner.srcFilePan.getFileNameField();

        // The missing path is set first, so the final null check shows that it opened no frame of
        // its own.
        field.setText(missing);
        field.setText(src.getPath());

        MiniAlbumPanelTest.waitFor(() -> frameTitled(src.getPath()) != null);
        assertTrue(frameTitled(src.getPath()).getContentPane().getComponent(0)
            instanceof MiniAlbumPanel);
        assertNull(frameTitled(missing));
    }

    @Test
    public void browsePutsOnlyAnApprovedFileInTheField() throws Exception {
        File src = MiniAlbumCanvasTest.picture("partner.png", 200, 100, 0xFF0000, 0x0000FF);
        MiniAlbumPartner partner = new MiniAlbumPartner();

        // The click runs later on the event thread, leaving this thread free to poll until the
        // chooser appears and then answer it.
        SwingUtilities.invokeLater(() -> partner.srcFilePan.browse.doClick());
        MiniAlbumPanelTest.waitFor(() -> openChooser() != null);
        // The chooser is handled on the event thread, and invokeAndWait returns only after
        // approveSelection() has run.
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = openChooser();
            chooser.setSelectedFile(src);
            chooser.approveSelection();
        });

        // The field is polled because it is filled by the click's handler on the event thread, not
        // by this thread.
        MiniAlbumPanelTest.waitFor(() ->
            src.getAbsolutePath().equals(partner.srcFilePan.fileName.getText()));

        // highlighting another file and cancelling leaves the field as it was
        File other = MiniAlbumCanvasTest.picture("other.png", 100, 100, 0, 0);
        // closed turns true only once the second doClick returns, so waiting for it makes sure
        // Browse has finished before the field is checked.
        AtomicBoolean closed = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            partner.srcFilePan.browse.doClick();
            closed.set(true);
        });
        MiniAlbumPanelTest.waitFor(() -> openChooser() != null);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = openChooser();
            chooser.setSelectedFile(other);
            chooser.cancelSelection();
        });
        MiniAlbumPanelTest.waitFor(closed::get);
        assertEquals(src.getAbsolutePath(), partner.srcFilePan.fileName.getText());
    }
}
