import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.ProgressMonitor;

/**
 * Buffers every written byte in memory and compresses only when size, toByteArray, writeTo or
 * close is called. Output is the signature, the code block size (two bytes, low first), the option
 * byte, the 4096-byte dictionary only when the option is optionDict, and then the code blocks.
 */
public class LZPBOutStream extends ByteArrayOutputStream {

    // Offset codes have the following format (16 bits, low byte first):
    // <----------------12 bits----------------> <-----4 bits----->
    // |            offset & 0xFFF             |  length - 3      |
    //
    // Literal codes are a single byte. A flag byte before each group of
    // -- eight codes has bit i set if code i is an offset code.

    OutputStream out;
    /**
     * encodedData is a cache; it stays valid while encodedRawDataSize equals the number of raw
     * bytes buffered.
     */
    byte[] encodedData;
    int encodedRawDataSize;

    protected MatchTree[] matchTree;
    protected Vector[] keys;

    /**
     * The window is 4096 bytes, matching the 12-bit offset field.
     */
    static final int ringBufferSize = (1 << 12);
    /**
     * Matches of length 2 or less go out as literals, so a stored length of 3 to 18 fits the 4-bit
     * field as length - 3.
     */
    static final int threshold = 2;
    /**
     * getBytes() uses the default charset; these ASCII characters give the same 9 bytes on
     * ASCII-compatible charsets.
     */
    static final byte[] signature = "LZPB~1.00".getBytes ();
    static final byte optionDict = 1;
    static final byte optionNone = 0;
    static final int codeBlockSize = 4096;

    public LZPBOutStream (OutputStream o) {
        out = o;
        encodedData = null;
        encodedRawDataSize = 0;

        // Both arrays are indexed by byte value + 128, mapping -128..127 to 0..255.
        keys = new Vector[256];
        matchTree = new MatchTree[256];

        for (int i=0; i < 256; i++) {
            matchTree[i] = new MatchTree();
        }
        for (int i=0; i < 256; i++) {
            keys[i] = new Vector();
        }

    }

    /**
     * The compressed bytes go to out, which is left open for the caller to close.
     */
    public void close () throws IOException {
        encode();
        if (out != null) {
            out.write(encodedData);
        }
        super.close();
    }

    /**
     * Returns the compressed length, not the count of raw bytes written.
     */
    public int size () {
        try {
            encode();
        } catch (IOException e) {
            System.err.println (
                "Caught exception" + e);
            e.printStackTrace ();
            }
        return encodedData.length;
    }

    public void reset () {
        super.reset();
        encodedData = null;
        encodedRawDataSize = 0;
    }

    public byte[] toByteArray () {
        try {
            encode();
        } catch (IOException e) {
            System.err.println (
                "Caught exception" + e);
            e.printStackTrace ();
        }

        // Clone returns a shallow copy, cast result to byte array
        //
        return (byte[])encodedData.clone();
    }

    /**
     * Writes the compressed form, not the raw buffered bytes.
     */
    public void writeTo (OutputStream out) throws IOException {
        encode();
        out.write(encodedData);
    }

    // Minimal test driver: compresses srcFile into destFile
    public static void main (String args[]) {
        try {
            if (args.length != 2) {
                System.out.println (
                    "Usage: java LZPBOutStream srcFile destFile");
                System.exit (0);
            }

            FileInputStream fileInputStream = new FileInputStream (args[0]);
            FileOutputStream fileOutputStream = new FileOutputStream (args[1]);
            LZPBOutStream compressor = new LZPBOutStream (fileOutputStream);

            int data;
            while (true) {
                if ( (data = fileInputStream.read()) == -1)
                    break;
                compressor.write (data);
            }

            compressor.close ();
            fileOutputStream.close();
            fileInputStream.close();

        } catch (Throwable e) {
            System.out.println (
                "Caught exception" + e);
            e.printStackTrace ();
        }
        System.exit (0);
    }

    protected void encode () throws IOException {

        // Only Encode if necessary
        if (encodedData != null && encodedRawDataSize == super.size()) {
            return;
        }

        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

        byte codeBit = 1;

        // write signature to the file
        outBuffer.write(signature);
        // write code block size to the file
        outBuffer.write(codeBlockSize);
        // write(int) keeps only the low 8 bits, so 4096 goes out as 0x00 and then 0x10.
        outBuffer.write(codeBlockSize >> 8);

        // write an option to indicate whether a dictionary is used or not
        byte[] prefixData = null;
        // -- if the file size is less than a threshold,
        // -- we don't use a dictionary to save space
        if (super.size() <= 5 * 16 * 1024) {
            // write the option_none to indicate that there is
            // -- no dictionary in this compressed file
            outBuffer.write(optionNone);
            // create a dummy dictionary
            prefixData = new byte[ringBufferSize];
            // The limit 5 * 16 * 1024 is 81920 raw bytes. At or below it, the window starts as
            // 4096 spaces that are not written out, so a reader must rebuild the same fill when
            // the option byte is optionNone.
            for(int i=0; i < ringBufferSize; i++)
                prefixData[i] = (byte)0x20;
        } else {
            // write the option_dict to indicate that there is
            // -- a dictionary in this compressed file
            outBuffer.write(optionDict);
            // create a dictionary
            prefixData = createDictionary();
            // The full 4096-byte dictionary follows the option byte.
            outBuffer.write(prefixData);
        }

        // Prepend the dictionary to the remaining original data and compress
        byte[] orgData = super.toByteArray();
        int dataOffset = 0;
        ProgressMonitor progress = new ProgressMonitor(
            null, "Compress...", "", 0, orgData.length);
        // Each pass codes one block of at most codeBlockSize output bytes. The window restarts
        // from prefixData on every pass, so position ringBufferSize in mergedData is always the
        // first byte not yet coded.
        while (dataOffset < orgData.length) {
            ByteArrayOutputStream unifiedData = new ByteArrayOutputStream();
            unifiedData.write(prefixData);
            unifiedData.write(orgData, dataOffset, orgData.length - dataOffset);
            byte[] mergedData = unifiedData.toByteArray();

            // Index the positions of each byte value in the window
            for(int k=0; k < 256; k++)
                keys[k].clear();
            // keys[b] gets the positions of byte value b in the window in ascending order. The
            // coding loop keeps it holding exactly positions p-4096 .. p-1, so the oldest entry of
            // a value is at index 0.
            for(int z=0; z < prefixData.length; z++)
                keys[prefixData[z] + 128].add(new Integer(z));

            // p points to the the string to compress in the mergedData
            int p = ringBufferSize;

            // each bit in the flag marks whether the associated code of the
            // -- following eight is an offset code (1) or a literal byte (0)
            byte flag = 0;
            // Counts the output bytes of this block, flag bytes included.
            int currentCodeBlockSize = 0;

            while(true) {

                // Room for the flag is reserved before its codes. A flag that would be byte 4096
                // is written alone and closes the block.
                if (currentCodeBlockSize < codeBlockSize && p < mergedData.length) {
                    // account for the flag; if the block is full, write it and stop
                    if (++currentCodeBlockSize == codeBlockSize) {
                        outBuffer.write(flag);
                        break;
                    }
                } else {
                    break;
                }

                ByteArrayOutputStream unCompress = new ByteArrayOutputStream();

                codeBit = 1;
                for(int i=0; i < 8; i++) {
                    // Try to find the longest match string (a match of
                    // -- threshold or less is coded as a literal)
                    MatchResult r = findMatch(
                        mergedData,
                        p-ringBufferSize,
                        ringBufferSize,
                        p);
                    // An offset code needs two bytes, so a literal is forced when only one byte of
                    // room is left.
                    if (r.offset < 0 || r.length <= threshold || currentCodeBlockSize >= codeBlockSize - 1) {
                        // When room or data runs out, the group ends early and its remaining flag
                        // bits stay 0.
                        if (currentCodeBlockSize < codeBlockSize &&
                            p < mergedData.length) {
                            // store a byte (8 bits)
                            unCompress.write(mergedData[p]);

                            // Update the key index
                            keys[mergedData[p-ringBufferSize] + 128].remove(0);
                            // Together with the removal above, the window slides by one: the byte
                            // at p-4096, which is index 0 of its list, leaves, and p joins at the
                            // end, keeping each list ascending.
                            keys[mergedData[p] + 128].add(
                                new Integer(p));

                            p++;
                            currentCodeBlockSize++;
                        } else {
                            break;
                        }
                    } else {
                        // Bit i of flag marks code i of the group as an offset code.
                        flag = (byte)(flag | codeBit);
                        // store offset and length (12+4 bits)
                        // a match longer than 18 is cut to 18; the rest
                        // -- is coded by the following codes
                        int c = (r.length < 18) ? r.length : 18;
                        // r.offset is an index into mergedData, and only its low 12 bits are kept.
                        // Example: offset 4387 (0x1123) with c 5 gives k = 0x1232, written as 0x32
                        // and then 0x12.
                        int k = ((r.offset & 0xFFF) << 4) | (c - (threshold + 1));
                        unCompress.write(k);
                        unCompress.write(k >> 8);

                        // Update the key index
                        for(int j=p-ringBufferSize; j < p-ringBufferSize+c; j++){
                            // The window slides once per copied byte. The match lies wholly inside
                            // the window, since findMatch requires matchPos + length <= p.
                            keys[mergedData[j] + 128].remove(0);
                            keys[mergedData[j+ringBufferSize] + 128].add(
                                new Integer(j+ringBufferSize));
                        }
                        p += c;
                        currentCodeBlockSize += 2;
                    }
                    codeBit = (byte)(codeBit << 1);
                }
                // The flag is written before its group's codes, which wait in unCompress until all
                // eight bits are known.
                outBuffer.write(flag);
                flag = 0;
                codeBit = 1;
                outBuffer.write(unCompress.toByteArray());
            }
            // p - 4096 raw bytes were coded in this pass.
            dataOffset += p - ringBufferSize;
            progress.setProgress(dataOffset);
        }

        encodedData = outBuffer.toByteArray();
        progress.close ();

        // Update the size to indicate we know what the coded
        // size is for this data
        //
        encodedRawDataSize = super.size();
    }

    protected class StringRecord {
        int offset = 0;     // offset of the string in a file
        int length = 0;     // length of the string
        int hits = 0;       // number of hits in this file
        public StringRecord () {
        }
    };

    /**
     * More hits sort first; on equal hits, the longer string sorts first.
     */
    protected class HitComparator implements Comparator {
        public int compare(Object arg1, Object arg2) {
            StringRecord sr1 = (StringRecord) arg1, sr2 = (StringRecord) arg2;

            if ( sr1.hits == sr2.hits)
                return sr2.length - sr1.length;
            return sr2.hits - sr1.hits;    // descendent sort
        }
    };

    /**
     * Orders by offset. dictionaryRecord is kept sorted this way so that binarySearch works.
     */
    protected class OffsetComparator implements Comparator {
        public int compare(Object arg1, Object arg2) {
            StringRecord sr1 = (StringRecord) arg1, sr2 = (StringRecord) arg2;

            return sr1.offset - sr2.offset;
        }
    };

    protected class MatchResult {
        int offset;
        int length;
    };

    /**
     * Records earlier occurrences of repeated strings found by the tree matcher, merges records
     * that touch, and fills the dictionary with the most-hit strings.
     */
    protected byte[] createDictionary () {
        // Collect repeated strings of the data, then fill the dictionary
        // with the most frequently hit ones
        Vector dictionaryRecord = new Vector();
        byte[] iData = super.toByteArray();
        int offset = 0;
        // start from an empty match tree, not the one of an earlier run
        for (int i=0; i < 256; i++)
            matchTree[i] = new MatchTree();
        ProgressMonitor progress = new ProgressMonitor(
            null, "Creating dictionary...", "", 0, iData.length);
        while (offset < iData.length) {
            MatchResult r = findMatch(iData, offset);
            // findMatch returns offset -1 at the first occurrence of a byte, and matches of
            // threshold length or less are ignored.
            if (r.offset > 0 && r.length > threshold) {
                StringRecord record = new StringRecord();
                record.offset = r.offset;
                record.length = r.length;
                insertStringToDictionary(dictionaryRecord, record);
                // Skips past the matched string so that its inner positions are not entered in the
                // tree.
                offset += r.length;
            } else {
                offset++;
            }
            progress.setProgress(offset);
        }

        // Arrange the strings in the array in a descent order of their hits
        Collections.sort(dictionaryRecord, new HitComparator());

        // Form the final dictionary using the most frequently appeared strings
        byte[] dictionary = new byte[ringBufferSize];
        // Strings are placed from the end of the dictionary backward, so the most-hit one sits at
        // its end, next to the data coded after it. A string that does not fit is cut to its first
        // left bytes, and unfilled leading bytes stay 0.
        int left = dictionary.length;
        for(int i=0; i < dictionaryRecord.size(); i++) {
            StringRecord tmp = (StringRecord)dictionaryRecord.get(i);
            int k = (tmp.length < left) ? tmp.length : left;
            left -= k;
            for(int j=0; j < k; ++j)
                dictionary[left+j] = iData[tmp.offset+j];
            if (left == 0)
                break;
        }

        progress.close ();

        return dictionary;
    }

    // This method inserts a record to a dictionary; in the record,
    // -- the hits field is increased by 1, and the length field is increased,
    // -- if a long string is found.  On the other hand, if two records
    // -- overlapped, they are merged into one, and the hits field is added.
    protected void insertStringToDictionary
    (Vector dictionaryRecord, StringRecord record) {
        // Keeps records sorted by offset and merges any that overlap or touch (end >= next
        // offset). Example: a record at 100 with length 10 and a new one at 105 with length 8
        // become one record at 100 with length 13 and one more hit.
        int index = Collections.binarySearch(
            dictionaryRecord, record, new OffsetComparator());
        if (index >= 0){    // if the string has been in the vector
            StringRecord tmp = (StringRecord)dictionaryRecord.get(index);
            ++tmp.hits;
            if (tmp.length < record.length) {
                tmp.length = record.length;
                if (index + 1 < dictionaryRecord.size()) { // not the tail
                    StringRecord next = (StringRecord)
                        dictionaryRecord.get(index+1);
                    if (tmp.offset + tmp.length >= next.offset) {
                        tmp.length = next.offset + next.length - tmp.offset;
                        tmp.hits += next.hits;
                        dictionaryRecord.remove(index+1);
                    }
                }
            }
        } else {
            // binarySearch returned -(insertion point) - 1.
            index = -(index+1); // get the insertion point
            StringRecord pre = null;
            if (index > 0) {    // not the head
                pre = (StringRecord)dictionaryRecord.get(index-1);
                if (pre.offset + pre.length >= record.offset) {
                    pre.length = record.offset + record.length - pre.offset;
                    pre.hits++;
                    // Continues with the merged record so that the next neighbour can merge into
                    // it too.
                    record = pre;
                } else {
                    dictionaryRecord.add(index, record);
                    // index now points past the record, at the following neighbour.
                    ++index;
                }
            } else {
                dictionaryRecord.add(index, record);
                ++index;
            }
            if (index < dictionaryRecord.size()) {
                StringRecord next = (StringRecord)dictionaryRecord.get(index);
                if (record.offset + record.length >= next.offset) {
                    record.length = next.offset + next.length - record.offset;
                    record.hits += next.hits;
                    dictionaryRecord.remove(index);
                }
            }
        }
    }

    // This is a simple linear search for matching
    protected MatchResult findMatch
    (byte[] hintData, int windowStart, int windowSize, int seekStart) {
        // Returns offset -1 and length 0 when nothing matches, and length -1 when an index is out
        // of range. Only positions listed in keys are tried.
        MatchResult r = new MatchResult();
        r.offset = -1;
        r.length = 0;

        if (windowSize < 0 ||
            windowStart < 0 || windowStart >= hintData.length ||
            seekStart < 0 || seekStart >= hintData.length)
        {
            r.length = -1;
        } else {

            // check the positions that start with the same byte
            Vector v = keys[hintData[seekStart] + 128];
            for (int i=0; i < v.size(); i++) {
                int matchPos = ((Integer)v.get(i)).intValue();

                if (matchPos >= windowStart) {

                    // This is the room from the candidate to the window end. From encode, that end
                    // is p, so a match never runs into the bytes being coded.
                    int windowRemaining = (windowStart + windowSize) - matchPos;

                    // get the length of the string to search forward
                    int length = getMatchLength(
                        hintData, matchPos, windowRemaining, seekStart);

                    if (length > 0 && matchPos + length <= windowStart + windowSize) {
                        if (r.offset > 0) {
                            if (r.length < length) {
                                r.offset = matchPos;
                                r.length = length;
                            }
                        } else {
                            r.offset = matchPos;
                            r.length = length;
                        }
                    }
                }
            }
        }

        return r;
    }

    protected int getMatchLength
    (byte[] hint, int start, int backsearchLength, int seekStart) {
        // Counts equal bytes read from start and from seekStart, stopping at a mismatch, at the
        // array end, or after backsearchLength bytes.
        int len = 0;
        int end = (hint.length < start+backsearchLength ?
            hint.length : start+backsearchLength);
        for(int i = start; i < end; ++i) {
            if (len + seekStart >= hint.length ||
                hint[i] != hint[seekStart + len]) {
                break;
            }
            ++len;
        }
        return len;
    }

    // This is TreeList code to find longest match
    protected class MatchTree {
        /**
         * In a tree node, strOffset is a representative position of the strings reaching it, match
         * leads to the level one byte deeper, and smallestUnmatch chains strings that differ at
         * this level.
         */
        int strOffset = -1;     // the offset of the string for the key
        MatchTree match = null;
        MatchTree smallestUnmatch = null;
        public MatchTree () {
        }
    };

    //
    // This is TreeList code to find longest match
    //
    protected MatchResult findMatch
    (byte[] iData, int stringOffset) {
        // matchTree[b] roots the strings starting with byte b. A first occurrence is registered
        // and returns offset -1.
        MatchResult r = new MatchResult();
        r.offset = -1;
        r.length = 0;

        if (stringOffset < 0 ||
            stringOffset >= iData.length)
        {
            r.length = -1;
        } else {
            // Check to see if match exists
            if (matchTree[iData[stringOffset] + 128].match == null) {
                // No match exists, so initialize main entry
                MatchTree mt = new MatchTree();

                // Set this string as the first instance
                mt.strOffset = stringOffset;

                // Update array entry to point to us
                matchTree[iData[stringOffset] + 128].match = mt;
            } else {
                // A match exists, so traverse the match tree.
                r = findMatchInSubTree (
                            iData,
                            matchTree[iData[stringOffset] + 128].match,
                            1,
                            stringOffset);
            }
        }
        return r;
    }

    protected MatchResult findMatchInSubTree
            ( byte[] iData,
              MatchTree mt,
              int matchLen,
              int stringOffset)
    {
        // The result holds the representative position and the number of bytes matched so far,
        // counting the first byte.
        MatchResult r = new MatchResult();
        r.offset = mt.strOffset;
        r.length = matchLen;

        // Hit end of data array, so just return
        if ((stringOffset + matchLen) >= iData.length) {
            return r;

        // See if char at subtree offset for subtree string
        // equals char at offset for search target
        } else if (
            iData[mt.strOffset + matchLen] ==
            iData[stringOffset + matchLen]) {
            // - have characters that match, so traverse down
            //   the levels in the tree while they match
            do {
                // Each step down matches one more byte. A new child takes its parent's
                // representative position.
                MatchTree nextTest = mt.match;

                // Have not encountered this character at this
                // level yet, so initialize
                if (nextTest == null) {
                    // Initialize tree for this set of strings
                    nextTest = new MatchTree();

                    // Set representative string instance
                    nextTest.strOffset = mt.strOffset;

                    // Point to tree for next character in set
                    mt.match = nextTest;
                }
                mt = nextTest;
                matchLen++;
            } while ((stringOffset + matchLen) < iData.length &&
                     iData[mt.strOffset + matchLen] ==
                     iData[stringOffset + matchLen]);

            // Finish at the level where the match stops
            r = findMatchInSubTree(
                    iData,
                    mt,
                    matchLen,
                    stringOffset);

        // Character does not match for the current subtree node
        // Need to add to list of unmatched characters at this level
        // if they can be found
        } else {
            // On a mismatch at this level, the string is added as a new sibling or the existing
            // sibling is searched. It goes in front only when the first sibling's byte is greater,
            // and Java bytes compare signed, so 0x80 ranks below 0x7F.
            MatchTree nextTest = mt.smallestUnmatch;

            // Initialize if not already existing for this level
            if (nextTest == null) {
                // Create smallest character unmatched branch
                nextTest = new MatchTree();

                // Set representative string instance
                nextTest.strOffset = stringOffset;

                // Next item for testing and growing will "hang_off-of"
                // the root node
                mt.smallestUnmatch = nextTest;

            // A branch exists for unmatched char, so grow the pointers
            // to the left
            } else if (iData[nextTest.strOffset + matchLen] >
                       iData[stringOffset + matchLen]) {
                // Throw us "in_front_of" the smallestUnmatch branch
                nextTest = new MatchTree();

                nextTest.strOffset = stringOffset;

                // Re-connect existing "smallest" branch and all
                // of its children
                nextTest.smallestUnmatch = mt.smallestUnmatch;

                // We are the new "smallest" branch
                mt.smallestUnmatch = nextTest;

            } else {
                // If the sibling branch adds no matched bytes, the parent's representative is
                // reported instead.
                r = findMatchInSubTree(
                        iData,
                        nextTest,
                        matchLen,
                        stringOffset);

                // If all characters also matched our new one, make sure
                // final string match instance is correct
                if (r.length == matchLen)
                    r.offset = mt.strOffset;
            }
        }

        return r;
    }

}
