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
            byte[] ring = start.clone();
            int r = 0;
            while (pos < end) {
                int flag = in[pos++];
                for (int i = 0; i < 8 && pos < end; i++) {
                    if ((flag & (1 << i)) != 0) {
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
        assertEquals(LZPBOutStream.optionNone, encoded[11]);
        assertTrue(encoded.length > 12 + LZPBOutStream.codeBlockSize);
        assertArrayEquals(data.toByteArray(), decode(encoded));
    }

    @Test
    public void inputOver80KiBComesBackWithADictionary() throws IOException {
        byte[] data = words(new Random(2), 100 * 1024);

        byte[] encoded = compress(data);
        assertEquals(LZPBOutStream.optionDict, encoded[11]);
        assertArrayEquals(data, decode(encoded));
    }
}
