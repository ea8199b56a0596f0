/*
 * Checks a MiniAlbumPanel built from a picture path. The destination field defaults to that path
 * plus .mab, and the save button writes the LZPB encoding of the canvas.save() output to that
 * file. The button is enabled only when the field names a writable file, and the diffuse check box
 * turns diffusion on in the canvas.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

// All test pictures lie in one folder, so the last visited directory that
// MiniAlbumPanel remembers for later panels is always theirs
public class MiniAlbumPanelTest {

    /**
     * Polls up to 200 times at 50 ms each, about ten seconds, then fails if the condition still
     * does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i=0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void saveWritesTheCanvasAsLzpb() throws Exception {
        File src = MiniAlbumCanvasTest.picture("panel.png", 160, 160, 0x484848, 0xFFFFFF);
        File mab = new File(src.getPath() + ".mab");
        // Deleting any earlier output makes the file read below reflect only this save.
        mab.delete();
        MiniAlbumPanel panel = new MiniAlbumPanel(src.getPath());
        assertEquals(mab.getPath(), panel.destFilePan.getFileNameField().getText());

        panel.saveButton.doClick();

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        panel.canvas.save(raw);
        // The expected bytes are built with the same encoder, written to memory instead of a file.
        LZPBOutStream expected = new LZPBOutStream(null);
        expected.write(raw.toByteArray());
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(mab.toPath()));

        panel.diffuseCheckBox.doClick();
        // Both conditions are polled, because the test requires the box to be enabled again after
        // the click.
        waitFor(() -> panel.canvas.diffuse && panel.diffuseCheckBox.isEnabled());
    }

    @Test
    public void saveIsEnabledOnlyForAWritableFile() throws Exception {
        File src = MiniAlbumCanvasTest.picture("panel.png", 160, 160, 0x484848, 0xFFFFFF);
        MiniAlbumPanel panel = new MiniAlbumPanel(src.getPath());
        ActiveTextField field = panel.destFilePan.getFileNameField();

        // An empty name, the folder itself and a new file name in that folder are tried in turn.
        field.setText("");
        assertFalse(panel.saveButton.isEnabled());
        field.setText(src.getParent());
        assertFalse(panel.saveButton.isEnabled());
        field.setText(src.getPath() + ".mab");
        assertTrue(panel.saveButton.isEnabled());
    }
}
