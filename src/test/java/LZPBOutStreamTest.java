/*
 * Round-trip tests for LZPBOutStream. compress() pushes bytes through the stream, and decode()
 * parses the result on its own, apart from the encoder, so each test compares the decoded bytes
 * with the input and checks the header's option byte. words() supplies repetitive text that yields
 * back-references, while a zero run and random noise cover long matches and literal bytes. Streams
 * built with a null target are read back through toByteArray(), and the tests require that earlier
 * calls to size() and reset() leave that final encoding unaffected.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class LZPBOutStreamTest {

    // Decodes an LZPB file as the format comment and encode() describe it
    static byte[] decode(byte[] in) {
        int pos = LZPBOutStream.signature.length;
        assertArrayEquals(LZPBOutStream.signature, Arrays.copyOf(in, pos));
        // After the signature, the header holds the code block size as two little-endian bytes,
        // then one option byte.
        int blockSize = (in[pos] & 0xFF) | (in[pos + 1] & 0xFF) << 8;
        int option = in[pos + 2];
        pos += 3;

        // the ring buffer starts as 4096 spaces or as the dictionary
        byte[] start = new byte[4096];
        if (option == LZPBOutStream.optionDict) {
            System.arraycopy(in, pos, start, 0, 4096);
            pos += 4096;
        } else {
            Arrays.fill(start, (byte)0x20);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos < in.length) {
            // each code block starts from a fresh ring buffer
            int end = Math.min(pos + blockSize, in.length);
            // Cloning keeps start intact for later blocks, and r restarts at 0, so the first byte
            // of every block lands in ring slot 0.
            byte[] ring = start.clone();
            int r = 0;
            while (pos < end) {
                // Each flag byte governs up to eight items, lowest bit first: a set bit means a
                // two-byte code and a clear bit means one literal byte. The pos < end test stops a
                // block's last flag byte from reading past the block.
                int flag = in[pos++];
                for (int i = 0; i < 8 && pos < end; i++) {
                    if ((flag & (1 << i)) != 0) {
                        // A code such as k = 0x1235 copies (5 + 3) = 8 bytes, starting at ring
                        // position 0x123. Copied bytes go back into the ring at once, so a match
                        // may overlap its own output and repeat a short run many times.
                        int k = (in[pos] & 0xFF) | (in[pos + 1] & 0xFF) << 8;
                        pos += 2;
                        for (int j = 0; j < (k & 15) + 3; j++) {
                            byte b = ring[((k >> 4) + j) & 0xFFF];
                            out.write(b);
                            ring[r++ & 0xFFF] = b;
                        }
                    } else {
                        out.write(in[pos]);
                        ring[r++ & 0xFFF] = in[pos++];
                    }
                }
            }
        }
        return out.toByteArray();
    }

    // Text of seeded random words, about size bytes long
    static byte[] words(Random random, int size) {
        String[] vocabulary = {"mini", "album", "picture", "gray", "level",
            "diffuse", "save", "the", "a", "of", "handheld", "bit", "plane"};
        StringBuilder text = new StringBuilder();
        while (text.length() < size) {
            text.append(vocabulary[random.nextInt(vocabulary.length)]);
            text.append(random.nextInt(10) == 0 ? ".\n" : " ");
        }
        return text.toString().getBytes();
    }

    static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        LZPBOutStream out = new LZPBOutStream(file);
        out.write(data);
        out.close();
        return file.toByteArray();
    }

    @Test
    public void smallInputComesBackThroughSeveralCodeBlocks() throws IOException {
        Random random = new Random(1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(words(random, 12000));
        data.write(new byte[2000]);     // a run longer than any offset code
        byte[] noise = new byte[8000];
        random.nextBytes(noise);
        data.write(noise);

        byte[] encoded = compress(data.toByteArray());
        // Index 11 is the option byte after the signature and block size; these 22000 input bytes
        // are expected to be encoded without a dictionary.
        assertEquals(LZPBOutStream.optionNone, encoded[11]);
        // An encoding longer than the 12 header bytes plus one code block means the decoder had to
        // restart its ring at least once.
        assertTrue(encoded.length > 12 + LZPBOutStream.codeBlockSize);
        assertArrayEquals(data.toByteArray(), decode(encoded));
    }

    @Test
    public void emptyOrResetStreamEncodesOnlyWhatIsWritten() throws IOException {
        assertArrayEquals(new byte[0], decode(compress(new byte[0])));

        // size() is called before reset(), so the decoded result proves that nothing from the old
        // data survives in the later encoding.
        LZPBOutStream out = new LZPBOutStream(null);
        out.write("old data".getBytes());
        out.size();
        out.reset();
        out.write("new".getBytes());
        assertArrayEquals("new".getBytes(), decode(out.toByteArray()));
    }

    @Test
    public void inputOver80KiBComesBackWithADictionary() throws IOException {
        // a text written twice, so that one match is 45 KiB long
        byte[] half = words(new Random(2), 45 * 1024);
        // 90 KiB in all, with the second half an exact repeat of the first.
        byte[] data = new byte[2 * half.length];
        System.arraycopy(half, 0, data, 0, half.length);
        System.arraycopy(half, 0, data, half.length, half.length);

        byte[] encoded = compress(data);
        assertEquals(LZPBOutStream.optionDict, encoded[11]);
        assertArrayEquals(data, decode(encoded));

        // sizing the stream part way leaves the final encoding as it was
        LZPBOutStream out = new LZPBOutStream(null);
        // Writing 85 KiB, calling size() and then writing the rest must give the same bytes as
        // compressing everything in one call.
        out.write(data, 0, 85 * 1024);
        out.size();
        out.write(data, 85 * 1024, data.length - 85 * 1024);
        assertArrayEquals(encoded, out.toByteArray());
    }
}
