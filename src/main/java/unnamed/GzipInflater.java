/*
 * Decompresses a gzip byte array in memory, implementing DEFLATE with static fields as the shared
 * decoder state, which is why decompress is synchronized and clears every field in its finally
 * block. decompress parses the header, sizes the output from the trailer, then dispatches each
 * block to a stored, fixed or dynamic handler. Huffman blocks build code tables with
 * buildCodeTable and feed them to decodeBlock. readBits and decodeSymbol share one bit cursor
 * (inputPos, bitBuffer, bitCount), so bits are consumed strictly in stream order.
 */
package unnamed;

import java.io.IOException;

public class GzipInflater {
	
   
    private static byte[] inputBuffer;
    private static int inputPos;
    private static int bitBuffer;
    private static int bitCount;
    
    private static byte[] output;
    private static int outPos;

    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    private static byte[] codeLengthOrder;

    public static synchronized byte[] decompress(byte[] input) throws IOException {
        try {
            inputBuffer = input;
            // readBits reads bytes least significant first, so the magic bytes 1f 8b come back as
            // 0x8b1f; 8 is the deflate method.
            if(readBits(16) != 0x8b1f || readBits(8) != 8) {
                throw new IOException("Invalid GZIP format");
            }
            
            int flags = readBits(8);
            inputPos += 6; // skip MTIME, XFL, OS

            // Each flag skips one optional header field: extra data with a 16-bit length,
            // zero-terminated name and comment, and a 2-byte header CRC.
            if((flags & 0x04) != 0) inputPos += readBits(16);
            if((flags & 0x08) != 0) while(inputBuffer[inputPos++] != 0);
            if((flags & 0x10) != 0) while(inputBuffer[inputPos++] != 0);
            if((flags & 0x02) != 0) inputPos += 2;
            
            
            int dataStart = inputPos;
            // The last four bytes hold the uncompressed size, which fixes the output array length,
            // so the output never grows.
            inputPos = inputBuffer.length - 4; // trailer
            output = new byte[readBits(16) | (readBits(16) << 16)];
            inputPos = dataStart;

            lengthExtraBits = new byte[]{ 0,0,0,0,0,0,0,0, 1,1,1,1, 2,2,2,2, 3,3,3,3, 4,4,4,4, 5,5,5,5, 0, 99, 99 };
            lengthBase      = new short[]{ 3,4,5,6,7,8,9,10, 11,13,15,17, 19,23,27,31, 35,43,51,59, 67,83,99,115, 131,163,195,227, 258, 0, 0 };
            distExtraBits   = new byte[]{0,0,0,0, 1,1, 2,2, 3,3, 4,4, 5,5, 6,6, 7,7, 8,8, 9,9, 10,10, 11,11, 12,12, 13,13 };
            distBase        = new short[]{ 1,2,3,4, 5,7, 9,13, 17,25, 33,49, 65,97, 129,193, 257,385, 513,769, 1025,1537, 2049,3073, 4097,6145, 8193,12289, 16385,24577 };
            codeLengthOrder = new byte[]{ 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15 };

            int bFinal, bType = 0;
            do {
                bFinal = readBits(1);
                bType = readBits(2);
                
                if(bType == 0) storedBlock();
                else if(bType == 1) fixedHuffmanBlock();
                else if(bType == 2) dynamicHuffmanBlock();
                else throw new IOException("Invalid GZIP block");
                
            } while(bFinal == 0);

            return output;
        } finally {
            outPos = bitCount = bitBuffer = inputPos = 0;
            codeLengthOrder = distExtraBits = lengthExtraBits = output = inputBuffer = null;
            distBase = lengthBase = null;
        }
    }

    private static void storedBlock() {
        bitCount = 0;
        // bitCount = 0 drops the unread bits of the current byte, because stored data starts on a
        // byte boundary; NLEN is read and not checked.
        int len = readBits(16); readBits(16); // LEN & NLEN
        System.arraycopy(inputBuffer, inputPos, output, outPos, len);
        inputPos += len;
        outPos += len;
    }

    private static void fixedHuffmanBlock() {
        byte[] litLengths = new byte[288];
        for(int i = 0; i < 144; i++) litLengths[i] = 8;
        for(int i = 144; i < 256; i++) litLengths[i] = 9;
        for(int i = 256; i < 280; i++) litLengths[i] = 7;
        for(int i = 280; i < 288; i++) litLengths[i] = 8;
        // Fixed literal and length code lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7
        // and 280-287 use 8.
        int[] litTree = buildCodeTable(litLengths, 287);

        byte[] distLengths = new byte[32];
        for(int i = 0; i < distLengths.length; i++) distLengths[i] = 5;
        int[] distTree = buildCodeTable(distLengths, 31);

        decodeBlock(litTree, distTree);
    }

    private static void dynamicHuffmanBlock() {
        // Header counts are stored minus their minimum: literal codes from 257, distance codes
        // from 1, code-length codes from 4.
        int numLit = readBits(5) + 257;
        int numDist = readBits(5) + 1;
        int numCode = readBits(4) + 4;

        byte[] codeLengths = new byte[19];
        // Code lengths come in codeLengthOrder, and any not sent stay 0, meaning unused.
        for(int i = 0; i < numCode; i++) codeLengths[codeLengthOrder[i]] = (byte) readBits(3);
        int[] codeTree = buildCodeTable(codeLengths, 18);

        // The literal and distance lengths are one sequence, so a repeat may run from one into the
        // other.
        byte[] lengths = readCodeLengths(codeTree, numLit + numDist);
        byte[] litLengths = new byte[numLit], distLengths = new byte[numDist];
        System.arraycopy(lengths, 0, litLengths, 0, numLit);
        System.arraycopy(lengths, numLit, distLengths, 0, numDist);
        int[] litTree = buildCodeTable(litLengths, numLit - 1);
        int[] distTree = buildCodeTable(distLengths, numDist - 1);

        decodeBlock(litTree, distTree);
    }

    private static void decodeBlock(int[] litTree, int[] distTree) {
        int symbol, len, dist, pos;
        // 256 ends the block, symbols below it are literal bytes, and those above are lengths
        // followed by a distance code.
        while((symbol = decodeSymbol(litTree)) != 256) {
            if(symbol > 256) {
                symbol -= 257;
                len = lengthBase[symbol];
                if((symbol = lengthExtraBits[symbol]) > 0) len += readBits(symbol);

                symbol = decodeSymbol(distTree);
                dist = distBase[symbol];
                if((symbol = distExtraBits[symbol]) > 0) dist += readBits(symbol);

                pos = outPos - dist;
                // The copy goes byte by byte so a distance shorter than the length repeats fresh
                // output; distance 1 and length 5 writes the last byte five times.
                for(int i = 0; i < len; i++) output[outPos++] = output[pos + i];
            } else output[outPos++] = (byte) symbol;
        }
    }

    private static int readBits(int n) {
        // bitCount is the bit offset within bitBuffer's byte: at 0 a new byte is loaded, otherwise
        // the unread high bits are used. With bitCount 5 and n 6, three bits come from the old
        // byte, and five come from the next byte shifted left by 3, leaving bitCount at 3.
        int value = (bitCount == 0) ? (bitBuffer = inputBuffer[inputPos++] & 0xFF) : (bitBuffer >> bitCount);
        for(int shift = 8 - bitCount; shift < n; shift += 8) {
            bitBuffer = inputBuffer[inputPos++] & 0xFF;
            value |= bitBuffer << shift;
        }
        bitCount = (bitCount + n) & 7;
        return value & ((1 << n) - 1);
    }

    private static int decodeSymbol(int[] tree) {
        // Each entry packs the index of the 0-child in its upper 16 bits and the 1-child in its
        // lower 16; a set sign bit marks a leaf holding the symbol, which ends the loop.
        int node = tree[0];
        while(node >= 0) {
            if(bitCount == 0) bitBuffer = inputBuffer[inputPos++] & 0xFF;
            node = ((bitBuffer & (1 << bitCount)) == 0) ? tree[node >> 16] : tree[node & 0xFFFF];
            bitCount = (bitCount + 1) & 7;
        }
        return node & 0xFFFF;
    }

    private static int[] buildCodeTable(byte[] codeLengths, int max) {
        int[] count = new int[17];
        for(int i = 0; i < codeLengths.length; i++) count[codeLengths[i]]++;
        
        int code = 0;
        count[0] = 0;
        int[] next = new int[17];
        // next[len] becomes the first canonical code of each length. For lengths {2,1,3,3}, next
        // is 0, 2, 6 for lengths 1 to 3, giving codes 10, 0, 110 and 111.
        for(int i = 1; i <= 16; i++) next[i] = code = (code + count[i - 1]) << 1;

        int[] tree = new int[(max << 1) + 16];
        int treePos = 1;
        
        for(int i = 0; i <= max; i++) {
            byte len = codeLengths[i];
            if(len == 0) continue;

            code = next[len]++;
            int node = 0;

            // Codes are walked from their highest bit. A child index of 0 means it is not yet
            // allocated, which holds because node 0 is the root and is never a child.
            for(int j = len - 1; j >= 0; j--) {
                int child;
                if((code & (1 << j)) == 0) {
                    child = tree[node] >> 16;
                    if(child == 0) {
                        tree[node] |= treePos << 16;
                        node = treePos++;
                    } else {
                        node = child;
                    }
                } else {
                    child = tree[node] & 0xFFFF;
                    if(child == 0) {
                        tree[node] |= treePos;
                        node = treePos++;
                    } else {
                        node = child;
                    }
                }
            }
            tree[node] = 0x80000000 | i; // Leaf node
        }
        return tree;
    }

    private static byte[] readCodeLengths(int[] tree, int count) {
        byte[] lengths = new byte[count];
        int sym, i, lastSym;
        
        for(i = 0, lastSym = 0; i < count; ) {
            sym = decodeSymbol(tree);
            // Symbols 0-15 are lengths. 16 repeats the previous length 3-6 times, 17 writes 3-10
            // zeros and 18 writes 11-138 zeros. A 0 only advances i because the array starts
            // zeroed.
            if(sym < 16) {
                if(sym != 0) {
                    lengths[i++] = (byte) sym;
                    lastSym = sym;
                } else {
                    i++;
                    lastSym = 0;
                }
            } else {
                int repeat = 0, value = 0;
                if(sym == 16) {
                    repeat = 3 + readBits(2);
                    value = lastSym;
                } else if(sym == 17) {
                    repeat = 3 + readBits(3);
                } else {
                    repeat = 11 + readBits(7);
                }
                while(repeat-- > 0) {
                    lengths[i++] = (byte) value;
                }
                lastSym = value;
            }
        }
        return lengths;
    }
}
