package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes fixed 12-bit LZW codes. Codes 0 to 255 are literal bytes, 256 to 4094 are table entries,
 * and 4095 ends the stream.
 */
public class LzwDecoder {
    private InputStream input = null;
    private OutputStream output = null;
    private int bitCount = 0;
    private int bitBuffer = 0;
    private short stack[] = new short[5021];
    private short prefixes[] = new short[5021];
    private short suffixes[] = new short[5021];

    public LzwDecoder(InputStream in2, OutputStream out2) {
        this.input = in2;
        this.output = out2;
    }

    public void decode() throws IOException {
        int varByte = 0;
        int i = 0;
        short nextFreeCode = 256;
        short oldCode = readCode();
        short firstChar = oldCode;
        writeByte(oldCode);
        short newCode;
        while ((newCode = readCode()) != 4095) {
            int end;
            // A code not yet in the table expands to the previous string plus that string's own
            // first byte.
            if (newCode >= nextFreeCode) {
                this.stack[i] = (short) firstChar;
                end = expand(i + 1, oldCode);
            } else {
                end = expand(i, newCode);
            }
            // The stack holds a string in reverse, so stack[end] is its first byte.
            firstChar = this.stack[end];
            while (end >= i) {
                writeByte(this.stack[end--]);
            }
            // The table stops growing at 4094, after which existing entries are only reused.
            if (nextFreeCode <= 4094) {
                this.prefixes[nextFreeCode] = oldCode;
                this.suffixes[nextFreeCode] = (short) firstChar;
                nextFreeCode = (short) (nextFreeCode + 1);
            }
            oldCode = newCode;
        }
    }

    private int expand(int k, short code) {
        int i = 0;
        while (code > 255) {
            this.stack[k++] = this.suffixes[code];
            code = this.prefixes[code];
            if (i++ >= 4094) {
            }
        }
        this.stack[k] = code;
        return k;
    }

    public short readCode() throws IOException {
        int byte1 = -1;
        // Bytes are packed from the top of the buffer until more than 24 bits are held. Example:
        // bytes 0xAB, 0xCD give code 0xABC.
        while (this.bitCount <= 24) {
            byte1 = this.input.read();
            this.bitBuffer |= byte1 << (24 - this.bitCount);
            this.bitCount += 8;
        }
        short code = (short) (this.bitBuffer >>> 20);
        this.bitBuffer <<= 12;
        this.bitCount -= 12;
        return code;
    }

    public void writeByte(int b) throws IOException {
        this.output.write(b);
    }
}
