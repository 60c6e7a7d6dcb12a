/*
 * Decodes an LZW stream of fixed 12-bit codes from the input into bytes on the output. Codes 0–255
 * are literal bytes, codes 256–4094 are dictionary entries, and 4095 ends the stream. Each
 * dictionary entry is stored as a prefix code plus a suffix byte. expand walks an entry back to
 * its first byte, pushing bytes onto stack, and decode then writes the stack in reverse.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LzwDecoder {
    private InputStream input = null;
    private OutputStream output = null;
    private int bitCount = 0;
    private int bitBuffer = 0;
    private short stack[] = new short[5021];
    private short prefixes[] = new short[5021];
    private short suffixes[] = new short[5021];

    public LzwDecoder(InputStream in, OutputStream out) {
        this.input = in;
        this.output = out;
    }

    public void decode() throws IOException {
        int bottom = 0;
        short nextFreeCode = 256;
        // The first code is a literal and is written directly.
        short oldCode = readCode();
        short firstChar = oldCode;
        writeByte(oldCode);
        short newCode;
        while ((newCode = readCode()) != 4095) {
            int end;
            // The code is not in the dictionary yet, so it stands for the previous string plus
            // that string's first byte. That byte goes at the bottom, and the old code is expanded
            // above it.
            if (newCode >= nextFreeCode) {
                this.stack[bottom] = firstChar;
                end = expand(bottom + 1, oldCode);
            } else {
                end = expand(bottom, newCode);
            }
            // expand pushes bytes last-first, so the top slot holds the string's first byte.
            firstChar = this.stack[end];
            while (end >= bottom) {
                writeByte(this.stack[end--]);
            }
            // No entries are added after 4094, since 4095 is the end code.
            if (nextFreeCode <= 4094) {
                this.prefixes[nextFreeCode] = oldCode;
                this.suffixes[nextFreeCode] = firstChar;
                nextFreeCode = (short) (nextFreeCode + 1);
            }
            oldCode = newCode;
        }
    }

    private int expand(int top, short code) {
        int steps = 0;
        while (code > 255) {
            this.stack[top++] = this.suffixes[code];
            code = this.prefixes[code];
            if (steps++ >= 4094) {
            }
        }
        this.stack[top] = code;
        return top;
    }

    public short readCode() throws IOException {
        int next = -1;
        // Bytes are packed most-significant first until more than 24 bits are buffered.
        while (this.bitCount <= 24) {
            next = this.input.read();
            this.bitBuffer |= next << (24 - this.bitCount);
            this.bitCount += 8;
        }
        // Example: bytes 0x12 and 0x34 give code 0x123, and the remaining 0x4 stays at the top of
        // the buffer.
        short code = (short) (this.bitBuffer >>> 20);
        this.bitBuffer <<= 12;
        this.bitCount -= 12;
        return code;
    }

    public void writeByte(int b) throws IOException {
        this.output.write(b);
    }
}
