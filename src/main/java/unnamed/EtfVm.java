/*
 * Runs compiled game scripts on MIDP. parseEtf reads a binary module of constant strings and
 * function bodies, and execute interprets its one-byte opcodes on an int stack with globals, call
 * frames and a small object heap. Script values are plain ints: resolveValue turns them back into
 * Java objects, where zero is null, bit 31 selects a constant string and other high bits tag heap
 * handles for objects and typed arrays. Opcode 39 hands arguments to callBuiltin, which maps
 * numeric ids onto drawing, strings, streams, packets, collections, forms, storage and game-state
 * calls. load must run before run, which enters a function by index. A builtin can halt the
 * machine; execute then saves the stack in savedState, and a later resume followed by run(3)
 * restores it and continues.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import pip.WuLin2MIDLet;

/**
 * Holds one loaded module's machine state. The fields are public and are read and written directly
 * by execute, the builtins and the save and restore pair, so they must stay consistent with one
 * another between calls. It is also the CommandListener of every Form made by builtin 97.
 */
public class EtfVm implements CommandListener
{
    /**
     * Total length in bytes of each instruction, opcode byte included, indexed by opcode; execute
     * adds it to pc after a case that breaks. Example: opcode 13 reads a four-byte global index
     * and a one-byte immediate, so its entry is 6. Opcodes 44 and 45 have 0 because their cases
     * move pc themselves, and jumps, calls and returns that continue never reach this table.
     */
    public static final byte[] operandSizes = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0, 0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 0, 0, 0, 0, 3, 3, 3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5, 5
    };

    /**
     * Net change of stackTop for each opcode, applied after a case that breaks. Binary operators
     * are -1 because they write into the second slot and drop the top, pushes are +1, and store
     * element (55) is -3 because it consumes handle, index and value. Cases that continue (taken
     * jumps, call, return) set stackTop themselves.
     */
    public static final byte[] stackDeltas = {
        0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0, 0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1
    };

    /**
     * Shared by all instances and by randomInRange; seeded once from the clock when the class
     * loads.
     */
    public static Random random;

    static
    {
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Module-wide variables sized from the file header; opcodes 12, 13, 14, 61 and 62 index it
     * directly, and readVar and writeVar reach it through refs with bit 31 clear.
     */
    public int[] globals;
    /**
     * One int array serving as both operand stack and call-frame store; its size comes from the
     * header and nothing here grows it.
     */
    public int[] stack;
    /**
     * Index of the top element, -1 when the stack is empty; pushes write stackTop + 1 before
     * stackDeltas raises it.
     */
    public int stackTop;
    /**
     * Index of the current frame's first argument; locals and refs with bit 31 set are offsets
     * from it.
     */
    public int frameBase;
    /**
     * Absolute offset into code of the next instruction, not relative to the current function.
     */
    public int pc;
    /**
     * Index of the running function in the functions table; the return opcodes treat functions 0
     * to 5 as entry points.
     */
    public int funcIndex;
    /**
     * Object table behind every heap handle: slots 0 to 31 form the rotating temporary ring filled
     * by registerObject, and higher slots are handed out by allocSlot and returned by freeSlot.
     */
    public Object[] heap;
    /**
     * Parallel to heap: for each free slot, the index of the next free slot, forming a circular
     * list through the sentinel at freeHead.
     */
    public short[] freeLinks;
    /**
     * Set to 31 by load; the sentinel whose link points at the first free slot, or at itself when
     * none are left.
     */
    public int freeHead;
    /**
     * Next temporary ring slot, kept in 0..31 by the mask in registerObject.
     */
    public int nextHeapSlot;
    /**
     * Constant strings from the module, addressed by values with bit 31 set.
     */
    public String[] strings;
    /**
     * All function bodies back to back, in table order.
     */
    public byte[] code;
    /**
     * Three ints per function: local count in the low 16 bits with the name length above it, then
     * the start and end offsets into code.
     */
    public int[] functions;
    /**
     * Set by builtin 8193; execute checks it before each instruction unless told to ignore it.
     */
    public boolean halted;
    /**
     * Snapshot taken when a halt stops execute: frameBase, pc and funcIndex, then a copy of
     * stack[0..stackTop]; null when nothing is suspended.
     */
    public int[] savedState;
    /**
     * Cached funcIndex * 3, the position of the current function's triple; every place that
     * changes funcIndex recomputes it.
     */
    public int funcOffset;
    /**
     * Set by resume; the next run(3) consumes it and continues the suspended script instead of
     * starting afresh.
     */
    public boolean resumePending;
    /**
     * Layer that owns this machine and receives the 43xx builtins.
     */
    public EtfLayer host;
    /**
     * Label of the last Form command pressed, returned by builtin 103; null until one is pressed.
     */
    private String lastCommand;

    /**
     * Only stores the host; load must be called before run or execute.
     */
    public EtfVm(EtfLayer host)
    {
        this.host = host;
    }

    public boolean isHalted()
    {
        return this.halted;
    }

    /**
     * Only raises the flag. execute notices it at the top of its next instruction and saves state
     * there, so the current builtin and any result it pushes still complete.
     */
    public void halt()
    {
        this.halted = true;
    }

    /**
     * Marks the suspended script for continuation by the next run(3) and overwrites the last saved
     * stack word with value. When the halting builtin pushed a result, that result is the top word
     * at save time, so value becomes the call's return value; commandAction passes 1. With nothing
     * saved yet only the pending flag is set, and restoreState will then just clear the halt.
     */
    public void resume(int value)
    {
        this.resumePending = true;

        if (this.savedState != null)
        {
            this.savedState[this.savedState.length - 1] = value;
        }
    }

    /**
     * Copies the registers and live stack into a new array of stackTop + 4 ints: three header
     * words and stackTop + 1 stack words. Example: stackTop 5 gives a 9-int array with the stack
     * in positions 3 to 8. A copy is needed because run resets stackTop and overwrites the stack
     * when other entry functions execute while halted.
     */
    public void saveState()
    {
        this.savedState = new int[this.stackTop + 4];

        this.savedState[0] = this.frameBase;
        this.savedState[1] = this.pc;
        this.savedState[2] = this.funcIndex;

        // stackTop is -1 on an empty stack, leaving only the three header words.
        if (this.stackTop >= 0)
        {
            System.arraycopy(this.stack, 0, this.savedState, 3, this.stackTop + 1);
        }
    }

    /**
     * Clears the halt, reloads registers and stack from savedState and continues from the saved pc
     * with halts honoured again, so the script can suspend once more. savedState is nulled first,
     * so nothing counts as suspended until a new halt saves a fresh snapshot. Exceptions from the
     * script are printed and end this run.
     */
    public void restoreState()
    {
        this.halted = false;

        if (this.savedState != null)
        {
            int[] state = this.savedState;
            this.savedState = null;

            this.frameBase = state[0];
            this.pc = state[1];
            this.funcIndex = state[2];
            // funcOffset is not saved, so it is rebuilt from the restored funcIndex before execute
            // reads the function's end offset.
            this.funcOffset = this.funcIndex * 3;
            // Inverse of the saveState length: a 9-int snapshot gives stackTop 5.
            this.stackTop = state.length - 4;

            if (this.stackTop >= 0)
            {
                System.arraycopy(state, 3, this.stack, 0, this.stackTop + 1);
            }

            try
            {
                this.execute(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the module and resets the machine to an empty stack, function 0 and a fresh 128-slot
     * heap. Slots 32 to 127 are chained as free with slot 31's link as the sentinel, 31 → 32 → … →
     * 127 → 31, so the first allocSlot returns 32.
     */
    public void load(byte[] bytecode)
        throws IOException
    {
        this.parseEtf(bytecode);

        this.stackTop = -1;
        this.frameBase = -1;
        this.pc = 0;
        this.funcIndex = 0;

        this.heap = new Object[128];
        this.freeLinks = new short[128];

        for (int i = 31; i < 127; i++)
        {
            this.freeLinks[i] = (short)(i + 1);
        }

        // Closing the chain at 31 makes an empty list recognisable as freeLinks[31] == 31. Only
        // slot 31's link is used here; its heap entry stays part of the temporary ring.
        this.freeLinks[127] = 31;
        this.freeHead = 31;
    }

    /**
     * Reads a module image: a magic int, eight skipped bytes, the global count and stack size, two
     * strings and an int that are read and discarded, an optional string section and a required
     * code section, each opened by a short tag. Every length is cross-checked, and any mismatch
     * throws IOException with the same message. Fields are assigned only after both sections
     * validate, so a failed parse leaves the previous globals, stack, strings, functions and code
     * in place.
     */
    public void parseEtf(byte[] data)
        throws IOException
    {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        if (stream.readInt() != 1162300416)
        {
            throw new IOException("Invalid ETF file!");
        }
        else
        {
            stream.skip(8L);

            // counts[0] is the global count and counts[1] the stack size, both later read as
            // unsigned; counts[2] holds the string count.
            short[] counts = new short[3];
            counts[0] = stream.readShort();
            counts[1] = stream.readShort();
            TextUtil.readString(stream);
            TextUtil.readString(stream);
            stream.readInt();
            short tag = stream.readShort();

            String[] stringTable;
            short index;

            // The string section is optional; without it the table is empty and the code section
            // tag must follow directly.
            if (tag == 21332)
            {
                index = 0;
                counts[2] = stream.readShort();

                if (counts[2] <= 0)
                {
                    throw new IOException("Invalid ETF file!");
                }

                stringTable = new String[counts[2]];
                // Byte budget of the string data, held in a short, so it can cover at most 32767
                // bytes.
                short bytesLeft = stream.readShort();

                while (bytesLeft > 0)
                {
                    String str = TextUtil.readString(stream);

                    // Each string is charged two bytes per char, plus one length byte when it is
                    // under 128 chars or two otherwise. Example: a 5-char string costs 11 bytes
                    // and a 200-char one 402.
                    if (str.length() < 128)
                    {
                        bytesLeft = (short)(bytesLeft - (1 + 2 * str.length()));
                    }
                    else
                    {
                        bytesLeft = (short)(bytesLeft - (2 + 2 * str.length()));
                    }

                    stringTable[index++] = str;
                }

                // The budget must land exactly on zero and the declared string count must be
                // filled exactly; a short read or an overshooting budget both fail here.
                if (bytesLeft != 0 || index != stringTable.length)
                {
                    throw new IOException("Invalid ETF file!");
                }

                tag = stream.readShort();
            }
            else
            {
                stringTable = new String[0];
            }

            // The code section is mandatory; any other tag at this point rejects the file.
            if (tag == 17236)
            {
                int entry = 0;
                int funcCount = stream.readShort();

                if (funcCount <= 0)
                {
                    throw new IOException("Invalid ETF file!");
                }

                int[] funcTable = new int[funcCount * 3];
                // Declared size of the rest of the section. Every byte consumed below is
                // subtracted from it, and codeBuffer is sized to all of it, headers included, so
                // it always has room for the bodies.
                int remaining = stream.readInt();
                byte[] codeBuffer = new byte[remaining];
                int bufPos = 0;

                // Each function brings a name-length byte and the name, which is skipped, the
                // unsigned local count, the body length and the body, which is appended to
                // codeBuffer.
                for (int f = 0; f < funcCount; f++)
                {
                    int nameLen = stream.readByte() & 255;
                    remaining--;
                    stream.skip(nameLen);
                    remaining -= nameLen;
                    int localCount = stream.readShort() & '\uffff';
                    remaining -= 2;
                    int len = stream.readInt();
                    remaining -= 4;

                    // Triple layout used throughout: word 0 keeps the local count in its low 16
                    // bits (readers mask with 0xFFFF), word 1 the body start and word 2 its end.
                    // Example: a first function with a 4-byte name, 2 locals and a 10-byte body
                    // yields (4<<16|2, 0, 10), and the next body starts at 10.
                    funcTable[entry++] = nameLen << 16 | localCount;
                    funcTable[entry++] = bufPos;
                    stream.read(codeBuffer, bufPos, len);
                    funcTable[entry++] = bufPos + len;
                    bufPos += len;
                    remaining -= len;
                }

                // Worked example: two functions with names of 4 and 3 bytes and bodies of 10 and 6
                // bytes need a declared size of 16 code bytes plus headers of 11 and 10, that is
                // 37.
                if (remaining != 0)
                {
                    throw new IOException("Invalid ETF file!");
                }
                else
                {
                    this.globals = new int[counts[0] & '\uffff'];
                    this.stack = new int[counts[1] & '\uffff'];
                    this.strings = stringTable;
                    this.functions = funcTable;
                    this.code = codeBuffer;
                }
            }
            else
            {
                throw new IOException("Invalid ETF file!");
            }
        }
    }

    /**
     * Drops the globals, stack, heap, free-list, string and function tables; load must run again
     * before the machine is used.
     */
    public void unload()
    {
        globals = null;
        stack = null;
        heap = null;
        freeLinks = null;
        strings = null;
        functions = null;
    }

    /**
     * Takes the first free slot after the sentinel, growing heap and freeLinks by half when the
     * list is empty. On growth the new slots are chained in order and spliced in right after the
     * sentinel. Example: with all 128 slots taken, the arrays become 192 long, links 128 → … → 191
     * → 31 are added and 128 is returned. The caller fills heap[slot].
     */
    public int allocSlot()
    {
        if (freeLinks[freeHead] == freeHead)
        {
            int grow = heap.length / 2;
            Object[] newHeap = new Object[heap.length + grow];
            short[] newLinks = new short[heap.length + grow];
            System.arraycopy(heap, 0, newHeap, 0, heap.length);
            System.arraycopy(freeLinks, 0, newLinks, 0, heap.length);

            for (int i = heap.length; i < newLinks.length; i++)
            {
                newLinks[i] = (short)(i + 1);
            }

            // links[freeHead] equals freeHead here, so the last new slot points back to the
            // sentinel, closing the ring.
            newLinks[newLinks.length - 1] = freeLinks[freeHead];
            newLinks[freeHead] = (short) heap.length;
            heap = newHeap;
            freeLinks = newLinks;
        }

        // Unlinks the first free slot by pointing the sentinel past it.
        int slot = freeLinks[freeHead] & 0xFFFF;
        freeLinks[freeHead] = freeLinks[slot];
        return slot;
    }

    /**
     * Pushes a slot back onto the front of the free list and clears its heap entry so the object
     * can be collected.
     */
    public void freeSlot(int slot)
    {
        int index = slot & 0xFFF;

        // slots below 32 are the temporary ring and are never freed
        if (index < 32)
        {
            return;
        }

        heap[slot] = null;
        short next = freeLinks[freeHead];
        freeLinks[freeHead] = (short) slot;
        freeLinks[slot] = next;
    }

    /**
     * A variable reference keeps its index in the low 30 bits; bit 31 set means a frame-relative
     * local, clear means a global. Example: 0x80000002 reads stack[frameBase + 2] and 5 reads
     * globals[5]. Bit 30 is masked off and ignored.
     */
    public int readVar(int ref)
    {
        return (ref & 0x80000000) == 0 ?
            globals[ref & 0x3FFFFFFF]
            : stack[frameBase + (ref & 0x3FFFFFFF)];
    }

    /**
     * Uses the same reference encoding as readVar, so a ref read by one can be written by the
     * other.
     */
    public void writeVar(int ref, int value)
    {
        if ((ref & 0x80000000) == 0)
        {
            globals[ref & 0x3FFFFFFF] = value;
        }
        else
        {
            stack[frameBase + (ref & 0x3FFFFFFF)] = value;
        }
    }

    /**
     * Reads one element of an array handle, taking bits 26–29 as the element kind: 0 boolean (as 0
     * or 1), 1 byte, 2 short, 3 int, all sign-extended. Kinds above 3 mean an Object array. For
     * those no lookup happens; the handle becomes an element reference with bit 25 set and the
     * index in bits 12 and up, which resolveValue follows later. Example: handle 0x50000021
     * (Object[] in slot 33) with index 2 gives 0x52002021.
     */
    public int loadElement(int handle, int index)
    {
        int kind = (handle >> 26) & 0xF;

        if (kind > 3)
        {
            return handle | (index << 12) | 0x2000000;
        }

        Object arr = heap[handle & 0xFFF];

        switch (kind)
        {
        case 0:
            return ((boolean[]) arr)[index] ? 1 : 0;
        case 1:
            return ((byte[]) arr)[index];
        case 2:
            return ((short[]) arr)[index];
        case 3:
            return ((int[]) arr)[index];
        default:
            return 0;
        }
    }

    /**
     * Writes one element using the same kind bits as loadElement. Narrowing casts truncate, so
     * storing 300 into a byte array keeps 44, and any nonzero value stores true in a boolean
     * array. For Object arrays the int is first turned into an object by resolveValue, so scripts
     * store handles and string constants, not raw numbers.
     */
    public void storeElement(int handle, int index, int value)
    {
        int kind = (handle >> 26) & 0xF;
        Object arr = heap[handle & 0xFFF];

        if (kind > 3)
        {
            ((Object[]) arr)[index] = resolveValue(value);
            return;
        }

        switch (kind)
        {
        case 0:
            ((boolean[]) arr)[index] = value != 0;
            break;
        case 1:
            ((byte[]) arr)[index] = (byte) value;
            break;
        case 2:
            ((short[]) arr)[index] = (short) value;
            break;
        case 3:
            ((int[]) arr)[index] = value;
        }
    }

    /**
     * Decodes a script value into the Java object it names. 0 is null, and bit 31 set selects
     * strings[value & 0x7FFFFFFF]. Otherwise bits 26–30 give a type: 4 to 19 are direct heap
     * handles, and 20 and above name an Object array, or with bit 25 set one element of it whose
     * index is in bits 12–24; types 0 to 3 give null. Example: 0x44000005 has type 17 and returns
     * heap[5], and 0x52002021 returns element 2 of the array in slot 33.
     */
    public Object resolveValue(int val)
    {
        if (val == 0)
        {
            return null;
        }

        if ((val & 0x80000000) != 0)
        {
            return strings[val & 0x7FFFFFFF];
        }

        int type = (val >> 26) & 31;

        if (type >= 4 && type <= 19)
        {
            return heap[val & 0xFFF & 0xFFF];
        }
        else if (type >= 20)
        {
            Object[] container = (Object[]) heap[val & 0xFFF];

            if ((val & 0x2000000) != 0)
            {
                return container[(val >> 12) & 8191];
            }
            else
            {
                return container;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Allocates a typed array of count elements in a permanent slot and returns its handle, tagged
     * with kind + 16 from bit 26. Example: kind 3 in slot 40 gives 0x4C000028, the same tag
     * registerObject uses for int[], so both sorts of handle decode alike. Any kind other than 0
     * to 3 makes an Object array.
     */
    public int newArray(byte kind, int count)
    {
        int slot = allocSlot();

        switch (kind)
        {
        case 0:
            heap[slot] = new boolean[count];
            break;
        case 1:
            heap[slot] = new byte[count];
            break;
        case 2:
            heap[slot] = new short[count];
            break;
        case 3:
            heap[slot] = new int[count];
            break;
        default:
            heap[slot] = new Object[count];
        }

        return slot | ((kind + 16) << 26);
    }

    /**
     * Frees the slot behind a handle unless it is a constant string (bit 31) or an element
     * reference (bit 25). freeSlot also ignores the temporary ring, so releasing a ring handle
     * does nothing.
     */
    public void releaseSlot(int handle)
    {
        if ((handle & 0x82000000) == 0)
        {
            freeSlot(handle & 0xFFF);
        }
    }

    /**
     * Puts an object in the next of the 32 temporary ring slots and returns a handle tagged by its
     * runtime type: 16 to 19 for boolean, byte, short and int arrays, 20 for Object arrays and 4
     * for anything else. The ring wraps, so a handle stays valid only until 32 more objects are
     * registered; builtin 16 moves an object to a permanent slot. Null gives 0, which resolveValue
     * turns back into null.
     */
    public int registerObject(Object obj)
    {
        if (obj == null)
        {
            return 0;
        }

        heap[nextHeapSlot] = obj;
        int slot = nextHeapSlot;
        // Example: after slot 31 the next registration reuses slot 0.
        nextHeapSlot = nextHeapSlot + 1 & 31;

        if (obj instanceof boolean[])
        {
            return 0x40000000 | slot;
        }
        if (obj instanceof byte[])
        {
            return 0x44000000 | slot;
        }
        if (obj instanceof short[])
        {
            return 0x48000000 | slot;
        }
        if (obj instanceof int[])
        {
            return 0x4C000000 | slot;
        }
        if (obj instanceof Object[])
        {
            return 0x50000000 | slot;
        }

        return 0x10000000 | slot;
    }

    /**
     * Searches a table of count fixed-size entries starting at offset, each a key followed by a
     * two-byte offset, and returns that offset for target or -1 when absent. Keys are one byte,
     * two bytes, or four for any other keySize, read signed, and must be sorted ascending in that
     * signed order. Example: one-byte keys give 3-byte entries, so entry 4 begins at offset + 12.
     */
    public int binarySearch(byte[] data, int offset, int count, int keySize, int target)
    {
        int lo = 0;
        int hi = count - 1;

        while (lo <= hi)
        {
            int mid = lo + hi >> 1;
            int pos = offset + mid * (keySize + 2);
            int key;

            if (keySize == 1)
            {
                key = data[pos];
            }
            else if (keySize == 2)
            {
                key = TextUtil.readShortAt(data, pos);
            }
            else
            {
                key = TextUtil.readIntAt(data, pos);
            }

            if (key == target)
            {
                return TextUtil.readShortAt(data, pos + keySize);
            }
            else if (key < target)
            {
                lo = mid + 1;
            }
            else
            {
                hi = mid - 1;
            }
        }

        return -1;
    }

    /**
     * Interprets the current function from pc until pc reaches that function's end offset, a
     * return leaves an entry function, or a halt is noticed. A case that breaks falls through to
     * the shared step that applies stackDeltas and operandSizes; cases that change pc or stackTop
     * themselves use continue. Operands sit at stack[stackTop] (top) and stack[stackTop - 1], and
     * binary operators write their result into the lower slot.
     */
    public void execute(boolean ignoreHalt)
        throws Exception
    {
        // ignoreHalt true ignores halt requests. Halting is checked only between instructions, so a halt
        // raised by a builtin takes effect after that instruction finishes.
        int end = this.functions[this.funcOffset + 2];

        while (this.pc < end)
        {
            // The snapshot is taken before this instruction runs, so restoreState resumes exactly
            // here.
            if (!ignoreHalt && this.halted)
            {
                this.saveState();
                break;
            }

            // Opcodes are read as signed bytes, but the tables are indexed with opcode & 255.
            byte opcode = this.code[this.pc];

            switch (opcode)
            {
            case 1: // add
                this.stack[this.stackTop - 1] += this.stack[this.stackTop];
                break;
            case 2: // sub
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] - this.stack[this.stackTop];
                break;
            case 3: // mul
                this.stack[this.stackTop - 1] *= this.stack[this.stackTop];
                break;
            case 4: // div
                // Integer division; a zero divisor throws ArithmeticException, which leaves
                // execute and is printed by run or restoreState.
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] / this.stack[this.stackTop];
                break;
            case 5: // mod
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] % this.stack[this.stackTop];
                break;
            // Both operands are already evaluated, so there is no short-circuiting; the result is
            // normalised to 0 or 1.
            case 6: // logical and
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] != 0 && this.stack[this.stackTop] != 0 ? 1 : 0;
                break;
            case 7: // logical or
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] != 0 || this.stack[this.stackTop] != 0 ? 1 : 0;
                break;
            case 8: // bitwise and
                this.stack[this.stackTop - 1] &= this.stack[this.stackTop];
                break;
            case 9: // bitwise or
                this.stack[this.stackTop - 1] |= this.stack[this.stackTop];
                break;
            // Java masks the shift count to its low 5 bits, so shifting by 33 shifts by 1.
            case 10: // shift left
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] << this.stack[this.stackTop];
                break;
            // Arithmetic shift that copies the sign bit, so -8 >> 1 is -4.
            case 11: // shift right
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] >> this.stack[this.stackTop];
                break;
            case 12: // increment global
                // Operand is a four-byte global index, making the instruction five bytes long.
                int globalIdx = TextUtil.readIntAt(this.code, this.pc + 1);
                this.globals[globalIdx]++;
                break;
            case 13: // push global plus immediate
                // Pushes without popping; the immediate is a signed byte, so it adds -128 to 127.
                int src = TextUtil.readIntAt(this.code, this.pc + 1);
                this.stack[this.stackTop + 1] = this.globals[src] + this.code[this.pc + 5];
                break;
            case 14: // push global minus immediate
                int srcIdx = TextUtil.readIntAt(this.code, this.pc + 1);
                this.stack[this.stackTop + 1] = this.globals[srcIdx] - this.code[this.pc + 5];
                break;
            case 17: // equal
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] == this.stack[this.stackTop] ? 1 : 0;
                break;
            case 18: // greater
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] > this.stack[this.stackTop] ? 1 : 0;
                break;
            case 19: // less
                this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] < this.stack[this.stackTop] ? 1 : 0;
                break;
            case 20: // equal immediate
                // Compares the top in place against a signed byte immediate and replaces it with 0
                // or 1, so the depth is unchanged.
                this.stack[this.stackTop] = this.stack[this.stackTop] == this.code[this.pc + 1] ? 1 : 0;
                break;
            case 21: // greater immediate
                this.stack[this.stackTop] = this.stack[this.stackTop] > this.code[this.pc + 1] ? 1 : 0;
                break;
            case 22: // less immediate
                this.stack[this.stackTop] = this.stack[this.stackTop] < this.code[this.pc + 1] ? 1 : 0;
                break;
            case 23: // not equal immediate
                // Inverse of opcode 20: 1 when the top differs from the immediate.
                this.stack[this.stackTop] = this.stack[this.stackTop] == this.code[this.pc + 1] ? 0 : 1;
                break;
            case 24: // increment local
                // Local indices are offsets from frameBase, so index 0 is the current function's
                // first argument.
                int localIdx = this.frameBase + TextUtil.readIntAt(this.code, this.pc + 1);
                this.stack[localIdx]++;
                break;
            case 25: // push local plus immediate
                int srcLocal = this.frameBase + TextUtil.readIntAt(this.code, this.pc + 1);
                this.stack[this.stackTop + 1] = this.stack[srcLocal] + this.code[this.pc + 5];
                break;
            case 26: // push local minus immediate
                int subSrc = this.frameBase + TextUtil.readIntAt(this.code, this.pc + 1);
                this.stack[this.stackTop + 1] = this.stack[subSrc] - this.code[this.pc + 5];
                break;
            case 27: // load local
                int loadSrc = this.frameBase + TextUtil.readIntAt(this.code, this.pc + 1);
                this.stack[this.stackTop + 1] = this.stack[loadSrc];
                break;
            case 28: // store local
                int storeDst = this.frameBase + TextUtil.readIntAt(this.code, this.pc + 1);
                // Copies the top into the local; stackDeltas then pops it.
                this.stack[storeDst] = this.stack[this.stackTop];
                break;
            case 33: // jump
                // Targets are unsigned 16-bit offsets from the current function's start, so jumps
                // stay inside one function and reach at most 65535 bytes.
                int target = TextUtil.readShortAt(this.code, this.pc + 1);
                this.pc = this.functions[this.funcOffset + 1] + (target & '\uffff');
                continue;
            case 34: // jump if true

                // Taken or not, the condition is popped: here explicitly, and on fall-through by
                // stackDeltas.
                if (this.stack[this.stackTop] != 0)
                {
                    target = TextUtil.readShortAt(this.code, this.pc + 1);
                    this.pc = this.functions[this.funcOffset + 1] + (target & '\uffff');
                    --this.stackTop;
                    continue;
                }

                break;
            case 35: // jump if false

                if (this.stack[this.stackTop] == 0)
                {
                    target = TextUtil.readShortAt(this.code, this.pc + 1);
                    this.pc = this.functions[this.funcOffset + 1] + (target & '\uffff');
                    --this.stackTop;
                    continue;
                }

                break;
            case 36: // call
                // Operands are an argument count byte and the callee index as an unsigned short,
                // four bytes in all, so the return address is pc + 4.
                int numArgs = this.code[this.pc + 1] & 255;
                int funcIdx = TextUtil.readShortAt(this.code, this.pc + 2) & '\uffff';
                // Arguments already on the stack become the first slots of the callee's frame.
                int newFrame = this.stackTop - numArgs + 1;
                int localCount = this.functions[funcIdx * 3] & '\uffff';
                int localStart = this.stackTop + 1;
                int i;

                // The callee's locals are zeroed on top of the arguments.
                for (i = localStart; i <= localStart + localCount - 1; ++i)
                {
                    this.stack[i] = 0;
                }

                this.stackTop += localCount;
                // Three linkage words follow the locals: caller frameBase, caller funcIndex and
                // return pc, read back by opcodes 37 and 38. Example: stackTop 9, two arguments
                // and three locals give frameBase 8, zeroed slots 10 to 12, linkage at 13 to 15
                // and stackTop 15.
                this.stack[this.stackTop + 1] = this.frameBase;
                this.stack[this.stackTop + 2] = this.funcIndex;
                this.stack[this.stackTop + 3] = this.pc + 4;
                this.stackTop += 3;
                this.frameBase = newFrame;
                this.funcIndex = funcIdx;
                this.funcOffset = this.funcIndex * 3;
                this.pc = this.functions[this.funcOffset + 1];
                end = this.functions[this.funcOffset + 2];
                continue;
            case 37: // return

                // run enters functions without linkage words, so a return inside functions 0 to 5
                // ends execute instead of unwinding.
                if (this.funcIndex <= 5)
                {
                    return;
                }

                // Expects stackTop to point at the return pc, so the body must leave its stack
                // balanced.
                this.pc = this.stack[this.stackTop];
                this.funcIndex = this.stack[this.stackTop - 1];
                i = this.frameBase;
                this.frameBase = this.stack[this.stackTop - 2];
                // Drops arguments, locals and linkage together: with frameBase 8 the caller's
                // stackTop becomes 7.
                this.stackTop = i - 1;
                this.funcOffset = this.funcIndex * 3;
                end = this.functions[this.funcOffset + 2];
                continue;
            case 38: // return value

                if (this.funcIndex <= 5)
                {
                    return;
                }

                // The result sits above the linkage words, which are therefore read one slot lower
                // than in opcode 37.
                int returnValue = this.stack[this.stackTop];
                this.pc = this.stack[this.stackTop - 1];
                this.funcIndex = this.stack[this.stackTop - 2];
                i = this.frameBase;
                this.frameBase = this.stack[this.stackTop - 3];
                // The result replaces the first argument slot: with frameBase 8 it lands in
                // stack[8] and stackTop becomes 8. With no arguments that slot is just above the
                // caller's old top, so the result is simply pushed.
                this.stackTop = i;
                this.stack[this.stackTop] = returnValue;
                this.funcOffset = this.funcIndex * 3;
                end = this.functions[this.funcOffset + 2];
                continue;
            case 39: // native call
                // Operands are the builtin id as a short, an argument count byte and a flag byte
                // that is 1 when the result is pushed.
                short nativeId = TextUtil.readShortAt(this.code, this.pc + 1);
                int argCount = this.code[this.pc + 3] & 255;
                int hasResult = this.code[this.pc + 4] == 1 ? 1 : 0;
                int[] args = new int[argCount];

                // Arguments are copied in push order, so args[0] is the deepest and the last
                // pushed is args[argCount - 1].
                System.arraycopy(this.stack, this.stackTop - argCount + 1, args, 0, argCount);
                this.stackTop -= argCount;
                int result;
                // Any failure inside a builtin, including a failed cast on a bad handle, is
                // printed and treated as result 0, so the script keeps running.
                try
                {
                    result = this.callBuiltin(nativeId, args);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    result = 0;
                }

                if (hasResult != 0)
                {
                    this.stack[this.stackTop + 1] = result;
                    ++this.stackTop;
                }

                break;
            case 40: // load element, immediate index
                // Replaces the handle on top with the element; the index is a signed byte
                // immediate.
                this.stack[this.stackTop] = this.loadElement(this.stack[this.stackTop], this.code[this.pc + 1]);
                break;
            case 41: // store element, immediate index
                // Handle on top and value beneath it; both are popped.
                this.storeElement(this.stack[this.stackTop], this.code[this.pc + 1], this.stack[this.stackTop - 1]);
                break;
            case 42: // load int[] element, immediate index
                // Path for int arrays that skips the kind dispatch; the handle must resolve to an
                // int[] or the cast throws.
                int[] loadImm = (int[]) resolveValue(stack[stackTop]);
                this.stack[this.stackTop] = loadImm[this.code[this.pc + 1]];
                break;
            case 43: // store int[] element, immediate index
                int[] storeImm = (int[]) resolveValue(stack[stackTop]);
                storeImm[(this.code[this.pc + 1] & 0x3FFFFFFF)] = stack[stackTop - 1];
                break;
            case 44: // table switch
                // Layout: default offset short at pc+1, min and max ints at pc+3 and pc+7, then
                // one short per value from min to max. All offsets count from the end of the
                // instruction, which is why tableSize is added afterwards.
                int min = TextUtil.readIntAt(this.code, this.pc + 3);
                int max = TextUtil.readIntAt(this.code, this.pc + 7);
                int switchVal = this.stack[this.stackTop];
                int tableSize = 11 + 2 * (max - min + 1);

                if (switchVal >= min && switchVal <= max)
                {
                    // Example: min 1 and max 3 give tableSize 17; value 2 reads the short at
                    // pc+13, and pc ends at pc + offset + 17.
                    int tableOffset = TextUtil.readShortAt(this.code, this.pc + 11 + (switchVal - min) * 2) & 0xFFFF;

                    // An entry of 0xFFFF marks a gap in the range and takes the default offset.
                    if (tableOffset == 65535)
                    {
                        this.pc += TextUtil.readShortAt(this.code, this.pc + 1) & '\uffff';
                    }
                    else
                    {
                        this.pc += tableOffset;
                    }
                }
                else
                {
                    this.pc += TextUtil.readShortAt(this.code, this.pc + 1) & '\uffff';
                }

                // operandSizes is 0 for this opcode, so this is the only advance; stackDeltas pops
                // the switch value.
                this.pc += tableSize;
                break;
            case 45: // lookup switch
                // Layout: default offset short at pc+1, entry count short at pc+3, key size byte
                // at pc+5, then sorted entries from pc+6, each a key and a two-byte offset.
                short entryCount = TextUtil.readShortAt(this.code, this.pc + 3);
                byte keySize = this.code[this.pc + 5];
                int lookupVal = this.stack[this.stackTop];
                // Example: 3 entries with one-byte keys give 6 + 3 * 3 = 15 bytes; offsets again
                // count from the instruction's end.
                int totalSize = 6 + entryCount * (keySize + 2);
                int searchResult = binarySearch(this.code, this.pc + 6, entryCount, keySize, lookupVal);

                if (searchResult >= 0)
                {
                    this.pc += searchResult;
                }
                else
                {
                    this.pc += TextUtil.readShortAt(this.code, this.pc + 1) & '\uffff';
                }

                this.pc += totalSize;
                break;
            case 49: // read variable
                // Replaces the variable reference on top with its value, using the readVar
                // encoding.
                this.stack[this.stackTop] = this.readVar(this.stack[this.stackTop]);
                break;
            case 50: // write variable
                // Reference on top and value beneath; both are popped.
                this.writeVar(this.stack[this.stackTop], this.stack[this.stackTop - 1]);
                break;
            case 51: // push int
                this.stack[this.stackTop + 1] = TextUtil.readIntAt(this.code, this.pc + 1);
                break;
            case 52: // push short
                // The short and byte immediates of opcodes 52 and 53 are sign-extended.
                this.stack[this.stackTop + 1] = TextUtil.readShortAt(this.code, this.pc + 1);
                break;
            case 53: // push byte
                this.stack[this.stackTop + 1] = this.code[this.pc + 1];
                break;
            case 54: // load element
                // Handle beneath the index; for Object arrays the result is an element reference
                // rather than the element.
                this.stack[this.stackTop - 1] = this.loadElement(this.stack[this.stackTop - 1], this.stack[this.stackTop]);
                break;
            case 55: // store element
                // Stack from the top: index, handle, value; all three are popped.
                this.storeElement(this.stack[this.stackTop - 1], this.stack[this.stackTop], this.stack[this.stackTop - 2]);
                break;
            case 56: // new array
                // The element kind is the byte operand; the count on top is replaced by the
                // permanent handle.
                this.stack[this.stackTop] = this.newArray(this.code[this.pc + 1], this.stack[this.stackTop]);
                break;
            case 57: // release
                // Pops the handle; the slot is freed only when releaseSlot accepts it.
                this.releaseSlot(this.stack[this.stackTop]);
                break;
            case 58: // new temporary int[]
                // Pushes a zeroed int array, as long as the short operand, in a temporary ring
                // slot that is valid until 32 more registrations.
                this.stack[this.stackTop + 1] = this.registerObject(new int[TextUtil.readShortAt(this.code, this.pc + 1)]);
                break;
            case 59: // load int[] element
                int[] loadInts = (int[]) resolveValue(stack[stackTop - 1]);
                // Index on top with its top two bits masked off; handle beneath.
                this.stack[this.stackTop - 1] = loadInts[this.stack[this.stackTop] & 0x3FFFFFFF];
                break;
            case 60: // store int[] element
                int[] storeInts = (int[]) resolveValue(stack[stackTop - 1]);
                // Stack from the top: index, int[] handle, value; all three are popped.
                storeInts[this.stack[this.stackTop] & 0x3FFFFFFF] = stack[stackTop - 2];
                break;
            case 61: // load global
                // Four-byte global index operand; opcode 62 uses the same form and pops the stored
                // value.
                this.stack[this.stackTop + 1] = this.globals[TextUtil.readIntAt(this.code, this.pc + 1)];
                break;
            case 62: // store global
                this.globals[TextUtil.readIntAt(this.code, this.pc + 1)] = this.stack[this.stackTop];
            }

            // Shared step for every case that breaks: adjust the stack, then move past the
            // instruction.
            this.stackTop += stackDeltas[opcode & 255];
            this.pc += operandSizes[opcode & 255];
        }
    }

    /**
     * Entry point from the game. It starts function funcIdx with a fresh frame, or for funcIdx 3
     * continues a suspended script once resume has been called. While halted and not resumed,
     * run(3) does nothing, and any other function runs with halts ignored so it cannot overwrite
     * the saved snapshot. synchronized keeps two callers from interleaving on the shared
     * registers.
     */
    public synchronized void run(int funcIdx)
    {
        try
        {
            // resumePending is cleared before restoring, so a halt during the continued run needs
            // a new resume.
            if (this.resumePending && funcIdx == 3)
            {
                this.resumePending = false;
                this.restoreState();
            }
            else if (!this.halted || funcIdx != 3)
            {
                this.funcIndex = funcIdx;
                this.funcOffset = this.funcIndex * 3;
                // The entry frame starts at 0 with its locals zeroed and no arguments or linkage
                // words; stackTop is localCount - 1, so 3 locals give stackTop 2.
                this.stackTop = -1 + (this.functions[this.funcOffset] & '\uffff');
                this.frameBase = 0;

                for (int i = 0; i < (this.functions[this.funcOffset] & '\uffff'); ++i)
                {
                    this.stack[i] = 0;
                }

                this.pc = this.functions[this.funcOffset + 1];
                // Passing halted as ignoreHalt lets a machine that is already suspended run this
                // function to completion.
                this.execute(this.halted);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches builtin id with its arguments in push order and returns an int for the script;
     * builtins that produce nothing break and return 0. Object arguments arrive as handles and are
     * decoded with resolveValue, and new objects go back through registerObject, so they live in
     * the temporary ring until builtin 16 moves them. A failing cast or lookup throws, and execute
     * turns that into result 0.
     */
    public int callBuiltin(short id, int[] args)
        throws Exception
    {
        switch (id)
        {
        case 1:
            // Game.testFlag with the second argument turned into a boolean.
            return this.testFlag((byte) args[0], (byte) args[1]) ? 1 : 0;
        case 2:
            return this.isOffline() ? 1 : 0;
        case 3: // random
            // randomInRange over 0 to 10000.
            return randomInRange(0, 10000);
        case 4: // Elapsed
            // Milliseconds since Game.creationTime, truncated to int.
            return (int) (System.currentTimeMillis() - Game.creationTime);
        case 5: // StrToInt, a "u" prefix means hexadecimal
            // Example: 'u1F' gives 31 and '42' gives 42; text that doesn't parse, or a handle that
            // isn't a string, gives 0.
            try
            {
                String str = (String) resolveValue(args[0]);

                if (str.startsWith("u"))
                {
                    return Integer.parseInt(str.substring(1), 16);
                }
                else
                {
                    return Integer.parseInt(str);
                }
            }
            catch (Exception e)
            {
                return 0;
            }
        case 14: // IsNull
            // 1 for handle 0, for a cleared ring slot, or for any value that resolveValue maps to
            // null.
            return this.resolveValue(args[0]) == null ? 1 : 0;
        case 15: // IntToStr
            // Decimal text of the int as a new temporary string.
            return this.registerObject(String.valueOf(args[0]));
        case 16: // moves an object into an allocated slot
        {
            Object obj = resolveValue(args[0]);

            if (obj == null)
            {
                return 0;
            }
            else
            {
                // Only an object from the temporary ring has its ring entry cleared. The returned
                // handle keeps the argument's high bits and only replaces the slot number; a
                // constant string (bit 31) gets a plain object handle instead.
                boolean inRing = (args[0] & 0x80000000) == 0
                                && (args[0] & 0xFFF) < 32;

                if (inRing)
                {
                    // Clearing the ring entry makes the old handle resolve to null, so only the
                    // returned handle remains usable.
                    this.heap[args[0] & 0xFFF] = null;
                }

                // Example: a byte array at ring handle 0x44000005 moved into slot 32 gets the
                // handle 0x44000020; a constant string gets 0x10000000 | slot.
                int slot = this.allocSlot();
                this.heap[slot] = obj;
                return ((args[0] & 0x80000000) != 0 ? 0x10000000 : args[0] & ~0xFFF) | slot;
            }
        }
        // Drawing builtins take a Graphics handle first, from builtin 25 or 27, and then integer
        // geometry.
        case 17: // FillRect
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            g.fillRect(args[1], args[2], args[3], args[4]);
            break;
        }
        case 18: // DrawText
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            String text = (String) this.resolveValue(args[1]);
            this.drawText(g, text, args[2], args[3], args[4]);
            break;
        }
        case 19: // SetColor
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            g.setColor(args[1]);
            break;
        }
        case 20: // DrawRect
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            this.drawRectangle(g, args[1], args[2], args[3], args[4]);
            break;
        }
        case 21: // SetClip
        {
            // Unlike the other drawing builtins, a first argument that isn't a Graphics is skipped
            // instead of failing.
            Object clipObj = this.resolveValue(args[0]);

            if (clipObj instanceof Graphics)
            {
                Graphics g = (Graphics) clipObj;
                this.setClipRect(g, args[1], args[2], args[3], args[4]);
            }

            break;
        }
        case 22: // GetWidth
            return this.getWidth();
        case 23: // GetHeight
            return this.getHeight();
        case 24: // DrawRoundRect
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            // Arguments 5 and 6 are the arc width and height.
            g.drawRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
            break;
        }
        case 25: // the screen's Graphics, which Game.paint sets before the layers paint
            return this.registerObject(Game.graphics);
        case 26: // CreateImage
            // A mutable image of width args[0] and height args[1]; builtin 27 gives a Graphics for
            // drawing into it.
            return this.registerObject(Image.createImage(args[0], args[1]));
        case 27: // GetGraphics
        {
            Image image = (Image) this.resolveValue(args[0]);
            return this.registerObject(image.getGraphics());
        }
        case 28: // FontHeight
            return GameTask.fontHeight;
        case 29: // StrWidth
        {
            String widthText = (String) this.resolveValue(args[0]);
            // Measured with GameTask.smallFont, the font the wrapping builtins also use.
            return GameTask.smallFont.stringWidth(widthText);
        }
        case 30: // DrawImg
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            Image image = (Image) this.resolveValue(args[1]);
            // args[4] is the MIDP anchor.
            g.drawImage(image, args[2], args[3], args[4]);
            break;
        }
        case 32: // TextLine
            return GameTask.lineStep;
        case 33: // S_Handle
            // Re-registers the same String object, giving a new ring handle to it; nothing is
            // copied.
            return this.registerObject((String) this.resolveValue(args[0]));
        case 34: // S_AppPnd
            // Concatenation; a null operand appears as the text null.
            return this.registerObject((String) this.resolveValue(args[0])
                                       + (String) this.resolveValue(args[1]));
        case 35: // S_Len
            return ((String) this.resolveValue(args[0])).length();
        case 36: // S_Sub
            // args[1] is the start and args[2] the length, so ('hello', 1, 3) gives 'ell'.
            return this.registerObject(((String) this.resolveValue(args[0]))
                                       .substring(args[1], args[1] + args[2]));
        case 37: // S_Index
            // The search starts at args[2]; -1 when the text isn't found.
            return ((String) this.resolveValue(args[0])).indexOf((String) this.resolveValue(args[1]), args[2]);
        case 38: // S_AppIntF
            // Appends the decimal form of the int.
            return this.registerObject((String) this.resolveValue(args[0]) + args[1]);
        case 39: // S_Equal
            return ((String) this.resolveValue(args[0])).equals((String) this.resolveValue(args[1])) ? 1 : 0;
        case 40: // S_CharAt
            // Returns the UTF-16 code unit as an int.
            return ((String) this.resolveValue(args[0])).charAt(args[1]);
        case 41: // S_Trim
            return this.registerObject(((String) this.resolveValue(args[0])).trim());
        case 42: // S_New_Bytes
            // Decodes the byte array with the charset named by the second argument; an unsupported
            // name throws and the script sees 0.
            return this.registerObject(new String((byte[]) this.resolveValue(args[0]),
                                                  (String) this.resolveValue(args[1])));
        case 43: // S_Repl
            // Replaces every occurrence of the first char of the second argument with the first
            // char of the third.
            return this.registerObject(((String) this.resolveValue(args[0])).replace(
                                           ((String) this.resolveValue(args[1])).charAt(0),
                                           ((String) this.resolveValue(args[2])).charAt(0)
                                       ));
        case 44: // S_AppChar
        {
            String str = (String) this.resolveValue(args[0]);
            // args[1] is cast to char, so only its low 16 bits are appended.
            return this.registerObject(str + (char) args[1]);
        }
        // Sprite builders 65 to 68 differ only in the constructor or loader used: a path, a path
        // with row and column counts, Sprite.load, or raw bytes.
        case 65: // CreateSprite
        {
            String path = (String) this.resolveValue(args[0]);
            Sprite sprite = new Sprite(path);
            return this.registerObject(sprite);
        }
        case 66: // Spr
        {
            String path = (String) this.resolveValue(args[0]);
            int rowCount = args[1];
            int columnCount = args[2];
            Sprite sprite = new Sprite(path, rowCount, columnCount);
            return this.registerObject(sprite);
        }
        case 67: // SprCached
        {
            String path = (String) this.resolveValue(args[0]);
            Sprite sprite = Sprite.load(path);
            return this.registerObject(sprite);
        }
        case 68: // Sprite from bytes
        {
            byte[] spriteData = (byte[]) this.resolveValue(args[0]);
            Sprite sprite = new Sprite(spriteData);
            return this.registerObject(sprite);
        }
        case 69: // Sprite_DrawLegacy
        {
            Sprite sprite = (Sprite) this.resolveValue(args[0]);
            Graphics g = (Graphics) this.resolveValue(args[1]);
            // Same as builtin 76, but the fifth drawFrame argument is fixed at 20 instead of taken
            // from the script.
            sprite.drawFrame(g, args[2], args[3], args[4], 20, args[5]);
            break;
        }
        case 70: // Sprite_Width
            return ((Sprite) this.resolveValue(args[0])).getFrameWidth(args[1]);
        case 71: // Sprite_Height
            return ((Sprite) this.resolveValue(args[0])).getFrameHeight(args[1]);
        case 72: // Sprite_Grayscale
        {
            Sprite sprite = (Sprite) this.resolveValue(args[0]);

            // The colour adjustments 72 to 75 apply only to sprites that have a decoder; others
            // are left unchanged.
            if (sprite.decoder != null)
            {
                sprite.decoder.setGrayscale();
            }

            break;
        }
        case 73: // Sprite_Brighten
        {
            Sprite sprite = (Sprite) this.resolveValue(args[0]);

            if (sprite.decoder != null)
            {
                sprite.decoder.setBrighten(args[1]);
            }

            break;
        }
        case 74: // Sprite_Darken
        {
            Sprite sprite = (Sprite) this.resolveValue(args[0]);

            if (sprite.decoder != null)
            {
                sprite.decoder.setDarken(args[1]);
            }

            break;
        }
        case 75: // Sprite_OrMask
        {
            Sprite sprite = (Sprite) this.resolveValue(args[0]);

            if (sprite.decoder != null)
            {
                sprite.decoder.setOrMask(args[1]);
            }

            break;
        }
        case 76: // Sprite_DrawEx
        {
            Sprite sprite = (Sprite) this.resolveValue(args[0]);
            Graphics g = (Graphics) this.resolveValue(args[1]);
            sprite.drawFrame(g, args[2], args[3], args[4], args[5], args[6]);
            break;
        }
        case 79: // drawSprite
        {
            Sprite sprite = (Sprite) this.resolveValue(args[0]);
            Graphics g = (Graphics) this.resolveValue(args[1]);
            sprite.draw(g, args[2], args[3], args[4], args[5]);
            break;
        }
        case 81: // IS_New
            // Wraps a byte array for reading; builtins 83 to 87 and 95 consume it in call order
            // and throw at its end, which the script sees as 0.
            return this.registerObject(
                       new DataInputStream(
                           new ByteArrayInputStream((byte[]) this.resolveValue(args[0]))
                       )
                   );
        case 82: // OS_New
            // An empty growable buffer for builtins 88 to 96. Those wrap it in a fresh
            // DataOutputStream on each call, which is enough because DataOutputStream writes
            // straight through and keeps no buffer of its own.
            return this.registerObject(new ByteArrayOutputStream());
        case 83: // IS_ReadInt
            return ((DataInputStream) this.resolveValue(args[0])).readInt();
        case 84: // IS_ReadShort
            return ((DataInputStream) this.resolveValue(args[0])).readShort();
        case 85: // IS_ReadByte
            return ((DataInputStream) this.resolveValue(args[0])).readByte();
        case 86: // IS_ReadBool
            return ((DataInputStream) this.resolveValue(args[0])).readBoolean() ? 1 : 0;
        case 87: // IS_ReadUTF
            return this.registerObject(((DataInputStream) this.resolveValue(args[0])).readUTF());
        case 88: // OS_WriteInt
            (new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0]))).writeInt(args[1]);
            break;
        case 89: // OS_WriteShort
            (new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0]))).writeShort((short) args[1]);
            break;
        case 90: // OS_WriteUTF
            (new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0]))).writeUTF((String) this.resolveValue(args[1]));
            break;
        case 91: // OS_WriteByte
            (new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0]))).writeByte((byte) args[1]);
            break;
        case 92: // OS_WriteBool
            (new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0]))).writeBoolean(args[1] != 0);
            break;
        case 93: // OS_Size
            return ((ByteArrayOutputStream) this.resolveValue(args[0])).size();
        case 94: // OS_ToBytes
            // A copy of the bytes written so far; later writes don't change it.
            return this.registerObject(((ByteArrayOutputStream) this.resolveValue(args[0])).toByteArray());
        case 95: // IS_ReadBytes
        {
            DataInputStream in = (DataInputStream) this.resolveValue(args[0]);
            // Fills the whole target array, throwing if the stream ends first.
            in.readFully((byte[]) this.resolveValue(args[1]));
            break;
        }
        case 96: // OS_WriteBytes
        {
            DataOutputStream out = new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0]));
            out.write((byte[]) this.resolveValue(args[1]));
            break;
        }
        case 97: // Menu_New
        {
            String menuTitle = (String) this.resolveValue(args[0]);
            Form form = new Form(menuTitle);
            // Forms report commands to commandAction, which records the label and resumes a halted
            // script.
            form.setCommandListener(this);
            return this.registerObject(form);
        }
        case 98: // Menu_AddText
        {
            Form form = (Form) this.resolveValue(args[0]);
            String label = (String) this.resolveValue(args[1]);
            String initial = (String) this.resolveValue(args[2]);
            // args[3] is the maximum size and args[4] the TextField constraints.
            form.append(new TextField(label, initial, args[3], args[4]));
            break;
        }
        case 99: // Menu_AddCommand
        {
            Form form = (Form) this.resolveValue(args[0]);
            String label = (String) this.resolveValue(args[1]);
            // args[2] is the Command type and args[3] its priority.
            form.addCommand(new Command(label, args[2], args[3]));
            break;
        }
        case 100: // Menu_Show
        {
            Form form = (Form) this.resolveValue(args[0]);
            // Replaces the game canvas with the form until commandAction switches back.
            Game.display.setCurrent(form);
            break;
        }
        case 101: // Menu_GetText
        {
            Form form = (Form) this.resolveValue(args[0]);
            // args[1] is the item index in append order; that item must be a TextField or the cast
            // fails.
            TextField field = (TextField) form.get(args[1]);
            String text = field.getString();

            if (text == null)
            {
                text = "";
            }

            return this.registerObject(text);
        }
        case 103: // Menu_Last
            // null before any command is pressed, which gives handle 0.
            return this.registerObject(this.lastCommand);
        case 104: // Menu_AddChoice
        {
            Form form = (Form) this.resolveValue(args[0]);
            String label = (String) this.resolveValue(args[1]);
            String[] choices = (String[]) this.resolveValue(args[3]);
            // args[2] is the ChoiceGroup type, and args[3] must resolve to a String[] itself, not
            // an Object[] holding strings, or the cast fails; no images are used.
            form.append(new ChoiceGroup(label, args[2], choices, null));
            break;
        }
        case 105: // Menu_SetChoice
        {
            Form form = (Form) this.resolveValue(args[0]);
            ChoiceGroup group = (ChoiceGroup) form.get(args[1]);
            boolean[] selected = (boolean[]) this.resolveValue(args[2]);
            group.setSelectedFlags(selected);
            break;
        }
        case 106: // Menu_GetChoice
        {
            Form form = (Form) this.resolveValue(args[0]);
            ChoiceGroup group = (ChoiceGroup) form.get(args[1]);
            // A new flag array sized to the group, one boolean per choice.
            boolean[] selected = new boolean[group.size()];
            group.getSelectedFlags(selected);
            return this.registerObject(selected);
        }
        case 113: // PktAlloc
        {
            // The argument is narrowed to a short before the PacketBuffer constructor sees it.
            PacketBuffer packet = new PacketBuffer((short) args[0]);
            return this.registerObject(packet);
        }
        case 114: // PktCommand
        {
            PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
            return packet.command;
        }
        case 115: // PktRewind
        {
            PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
            packet.rewind();
            break;
        }
        // Packet read builtins take the packet handle first and return a primitive directly, or
        // register a string or array and return its handle.
        case 116: // PktReadInt
        {
            PacketBuffer intPacket = (PacketBuffer) this.resolveValue(args[0]);
            return intPacket.readInt();
        }
        case 117: // PktReadShort
        {
            PacketBuffer shortPacket = (PacketBuffer) this.resolveValue(args[0]);
            return shortPacket.readShort();
        }
        case 118: // PktReadByte
        {
            PacketBuffer bytePacket = (PacketBuffer) this.resolveValue(args[0]);
            return bytePacket.readByte();
        }
        case 119: // PktReadBool
        {
            PacketBuffer boolPacket = (PacketBuffer) this.resolveValue(args[0]);
            return boolPacket.readBoolean() ? 1 : 0;
        }
        case 120: // PktReadString
        {
            PacketBuffer stringPacket = (PacketBuffer) this.resolveValue(args[0]);
            return this.registerObject(stringPacket.readString());
        }
        case 121: // PktWriteInt
        {
            PacketBuffer writeIntPacket = (PacketBuffer) this.resolveValue(args[0]);
            writeIntPacket.writeInt(args[1]);
            break;
        }
        case 122: // PktWriteShort
        {
            PacketBuffer writeShortPacket = (PacketBuffer) this.resolveValue(args[0]);
            writeShortPacket.writeShort((short) args[1]);
            break;
        }
        case 123: // PktWriteString
        {
            PacketBuffer writeStringPacket = (PacketBuffer) this.resolveValue(args[0]);
            writeStringPacket.writeString((String) this.resolveValue(args[1]));
            break;
        }
        case 124: // PktWriteByte
        {
            PacketBuffer writeBytePacket = (PacketBuffer) this.resolveValue(args[0]);
            writeBytePacket.writeByte((byte) args[1]);
            break;
        }
        case 125: // PktWriteBool
        {
            PacketBuffer writeBoolPacket = (PacketBuffer) this.resolveValue(args[0]);
            writeBoolPacket.writeBoolean(args[1] != 0);
            break;
        }
        case 126: // PktReadInts
        {
            PacketBuffer intArrayPacket = (PacketBuffer) this.resolveValue(args[0]);
            return this.registerObject(intArrayPacket.readInts());
        }
        case 127: // PktReadShorts
        {
            PacketBuffer shortArrayPacket = (PacketBuffer) this.resolveValue(args[0]);
            return this.registerObject(shortArrayPacket.readShorts());
        }
        case 128: // PktReadBytes
        {
            PacketBuffer readBytesPacket = (PacketBuffer) this.resolveValue(args[0]);
            return this.registerObject(readBytesPacket.readBytes());
        }
        case 129: // PktReadBools
        {
            PacketBuffer boolArrayPacket = (PacketBuffer) this.resolveValue(args[0]);
            return this.registerObject(boolArrayPacket.readBooleans());
        }
        case 130: // PktReadStrings
        {
            PacketBuffer strArrayPacket = (PacketBuffer) this.resolveValue(args[0]);
            return this.registerObject(strArrayPacket.readStrings());
        }
        case 131: // PktWriteInts
        {
            PacketBuffer intArrayWritePacket = (PacketBuffer) this.resolveValue(args[0]);
            intArrayWritePacket.writeInts((int[]) this.resolveValue(args[1]));
            break;
        }
        case 132: // PktWriteShorts
        {
            PacketBuffer shortArrayWritePacket = (PacketBuffer) this.resolveValue(args[0]);
            shortArrayWritePacket.writeShorts((short[]) this.resolveValue(args[1]));
            break;
        }
        case 133: // PktWriteStrings
        {
            PacketBuffer strArrayWritePacket = (PacketBuffer) this.resolveValue(args[0]);
            strArrayWritePacket.writeStrings((String[]) this.resolveValue(args[1]));
            break;
        }
        case 134: // PktWriteBools
        {
            PacketBuffer boolArrayWritePacket = (PacketBuffer) this.resolveValue(args[0]);
            boolArrayWritePacket.writeBooleans((boolean[]) this.resolveValue(args[1]));
            break;
        }
        case 135: // PktWriteBytes
        {
            PacketBuffer byteArrayWritePacket = (PacketBuffer) this.resolveValue(args[0]);
            byteArrayWritePacket.writeBytes((byte[]) this.resolveValue(args[1]));
            break;
        }
        case 136: // PktSend
        {
            PacketBuffer sendPacket = (PacketBuffer) this.resolveValue(args[0]);
            // finish runs before the packet is handed to GameTask.sendPacket, whose int result
            // goes back to the script.
            sendPacket.finish();
            return GameTask.sendPacket(sendPacket);
        }
        case 137: // gameData
            // Handle to Game.currentPacket, or 0 when it is null.
            return this.registerObject(Game.currentPacket);
        case 138: // PktSetDirty
        {
            PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
            // Only an exact 1 sets the flag; any other value clears it.
            packet.consumed = args[1] == 1;
            break;
        }
        case 139: // PktQueue
        {
            PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
            packet.finish();
            // Finished and appended to GameTask.incomingPackets rather than sent.
            GameTask.incomingPackets.addElement(packet);
            break;
        }
        case 140: // PktSize
            // Returns the packet's requestId field.
            return ((PacketBuffer) this.resolveValue(args[0])).requestId;
        case 141: // PktSetOpen
        {
            PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
            // Only an exact 1 sets open; any other value clears it.
            packet.open = args[1] == 1;
            break;
        }
        case 145: // Vec_New
            return this.registerObject(new Vector());
        case 146: // Vec_Size
            return ((Vector) this.resolveValue(args[0])).size();
        case 147: // Vec_Add
        {
            Vector vector = (Vector) this.resolveValue(args[0]);
            // Stores the resolved object, so handle 0 adds null and a string constant adds the
            // String itself.
            vector.addElement(this.resolveValue(args[1]));
            break;
        }
        case 148: // Vec_RemoveAt
        {
            Vector vector = (Vector) this.resolveValue(args[0]);
            vector.removeElementAt(args[1]);
            break;
        }
        case 149: // Vec_Get
        {
            Vector vector = (Vector) this.resolveValue(args[0]);
            // Each call gives a new ring handle for the element, even when the same element was
            // fetched before.
            return this.registerObject(vector.elementAt(args[1]));
        }
        case 150: // Vec_Clear
        {
            Vector vector = (Vector) this.resolveValue(args[0]);
            vector.removeAllElements();
            break;
        }
        case 151: // Vec_Insert
        {
            Vector vector = (Vector) this.resolveValue(args[0]);
            Object element = this.resolveValue(args[1]);
            vector.insertElementAt(element, args[2]);
            break;
        }
        case 152: // Vec_ToArray
        {
            Vector vector = (Vector) this.resolveValue(args[0]);
            Object[] elements = new Object[vector.size()];
            // A snapshot array; later changes to the vector don't show in it.
            vector.copyInto(elements);
            return this.registerObject(elements);
        }
        case 161: // Ht_New
            return this.registerObject(new Hashtable());
        case 162: // Ht_Put
        {
            Hashtable table = (Hashtable) this.resolveValue(args[0]);
            Object key = this.resolveValue(args[1]);
            Object value = this.resolveValue(args[2]);
            // Hashtable rejects null keys and values, so a 0 handle here throws, and execute
            // prints it and carries on.
            table.put(key, value);
            break;
        }
        case 163: // Ht_Get
        {
            Hashtable table = (Hashtable) this.resolveValue(args[0]);
            Object key = this.resolveValue(args[1]);
            // A missing key gives handle 0.
            return this.registerObject(table.get(key));
        }
        case 164: // Ht_Remove
        {
            Hashtable table = (Hashtable) this.resolveValue(args[0]);
            Object key = this.resolveValue(args[1]);
            table.remove(key);
            break;
        }
        case 165: // Ht_Keys
        {
            Hashtable table = (Hashtable) this.resolveValue(args[0]);
            int size = table.size();
            Enumeration keys = table.keys();
            Object[] keyArray = new Object[size];
            int idx = 0;

            // Also bounded by size so the array cannot overflow.
            while (keys.hasMoreElements() && idx < size)
            {
                keyArray[idx++] = keys.nextElement();
            }

            return this.registerObject(keyArray);
        }
        case 177: // PrintInt
            System.out.println(args[0]);
            break;
        case 178: // PrintObject
        {
            Object obj = this.resolveValue(args[0]);
            // A null object throws here, which execute prints.
            System.out.println(obj.toString());
            break;
        }
        case 179: // IntToObject
            return this.registerObject(new Integer(args[0]));
        case 180: // AvatarLevel
            return Game.player.baseLevel;
        case 183: // clears the temporary slots
        {
            // Only the 32 ring slots are cleared; permanent slots keep their objects, and every
            // ring handle the script still holds then resolves to null.
            int slot = 31;
            while (slot >= 0)
            {
                heap[slot] = null;
                slot--;
            }
            System.gc();
            break;
        }
        case 194: // ArrayLength
        {
            Object array = this.resolveValue(args[0]);
            return this.arrayLength(array);
        }
        case 195: // ObjectToInt
        {
            Object number = this.resolveValue(args[0]);
            // Unboxes an Integer; null or any other object throws, which execute turns into 0.
            return (Integer) number;
        }
        case 197: // StrToBytes
        {
            String path = (String) this.resolveValue(args[0]);
            // Same as builtin 8192.
            return this.registerObject(this.loadResource(path));
        }
        case 199: // S_Split
        {
            String text = (String) this.resolveValue(args[0]);
            // Wraps text to width args[1] using GameTask.smallFont.
            return this.registerObject(TextUtil.wrapToStrings(text, args[1], GameTask.smallFont));
        }
        // Both ids return -1 without side effects.
        case 201:
            return -1;
        case 202:
            return -1;
        case 204: // SetFlg
            // Sets the bit at twice args[0], so args[0] 3 sets bit 6. Long shifts use only the low
            // 6 bits of the count, so ids above 31 wrap around.
            Game.keyDownBits |= 1L << (args[0] << 1);
            break;
        case 206: // FillRowImage
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            int color = args[1];
            int x = args[2];
            int y = args[3];
            int width = args[4];
            int height = args[5];
            GameTask.fillRowImage(g, color, x, y, width, height);
            break;
        }
        case 207: // GInit
            Game.startGame();
            break;
        case 208: // EncText
        {
            String name = (String) this.resolveValue(args[0]);
            // Reads record type 0 through Game.readRecord; builtins 209 and 210 pair with it.
            return this.registerObject(loadRecord(name));
        }
        case 209: // SaveData
        {
            String name = (String) this.resolveValue(args[0]);
            byte[] data = (byte[]) this.resolveValue(args[1]);
            // 1 when Game.writeRecord reports success.
            return saveRecord(name, data) ? 1 : 0;
        }
        case 210: // DelData
        {
            String name = (String) this.resolveValue(args[0]);
            deleteRecord(name);
            break;
        }
        // Builtins 4096 to 4102 pass keys and values to Registry; integer reads return directly,
        // while strings and objects come back as temporary handles.
        case 4096: // RemProp
        {
            String key = (String) this.resolveValue(args[0]);
            Registry.remove(key);
            break;
        }
        case 4097: // SetIprop
        {
            String key = (String) this.resolveValue(args[0]);
            Registry.putInt(key, args[1]);
            break;
        }
        case 4098: // SetSprop
        {
            String key = (String) this.resolveValue(args[0]);
            String value = (String) this.resolveValue(args[1]);
            Registry.put(key, value);
            break;
        }
        case 4099: // GetIprop
        {
            String key = (String) this.resolveValue(args[0]);
            return Registry.getInt(key);
        }
        case 4100: // GetSprop
        {
            String key = (String) this.resolveValue(args[0]);
            String value = Registry.getString(key);
            return this.registerObject(value);
        }
        case 4101: // GetObjProperty
        {
            String key = (String) this.resolveValue(args[0]);
            return this.registerObject(Registry.get(key));
        }
        case 4102: // SetObj
        {
            String key = (String) this.resolveValue(args[0]);
            Object value = this.resolveValue(args[1]);
            Registry.put(key, value);
            break;
        }
        case 4353: // SetHidden
            // Host builtins 4353 to 4366 forward to the owning layer; their flags are true only
            // when exactly 1.
            this.host.setHidden(args[0] == 1);
            break;
        case 4354: // Dispose
            this.host.dispose();
            break;
        case 4355: // Anim Play
        {
            String title = (String) this.resolveValue(args[0]);
            Object[] items = (Object[]) this.resolveValue(args[1]);
            // args[5] == 1 sets the last startAnimation flag.
            this.host.startAnimation(title, items, args[2], args[3], args[4], args[5] == 1);
            break;
        }
        case 4356: // Anim IsPlaying
            return this.host.hasAnimation() ? 1 : 0;
        case 4357: // Anim Stop
            this.host.clearAnimation();
            break;
        case 4358: // OpenForm
        {
            String text = (String) this.resolveValue(args[0]);
            this.host.startForm(text, args[1] == 1, args[2] == 1, args[3] == 1);
            break;
        }
        case 4359: // IsFormOpen
            return this.host.hasForm() ? 1 : 0;
        case 4360: // CloseForm
            this.host.clearForm();
            break;
        case 4361: // Result
            return this.host.getResult();
        case 4362: // ResReq
        {
            String name = (String) this.resolveValue(args[0]);
            AssetLoader.enqueue(name, args[1] == 1);
            break;
        }
        case 4363: // UnwindTo
            // Passes the owning layer and the target index to AssetLoader.unwindTo.
            AssetLoader.unwindTo(host, args[0]);
            break;
        case 4364: // AnimationSelected
            this.host.setAnimationSelected(args[0]);
            break;
        case 4365: // Form resume
            // Builtins 4365 and 4366 reach through host.form, which must be set.
            this.host.form.setLoop();
            break;
        case 4366: // Form release
            this.host.form.disableIdle();
            break;
        case 8192: // ToBytes
        {
            String path = (String) this.resolveValue(args[0]);
            return this.registerObject(this.loadResource(path));
        }
        case 8193: // Debug_Halt
            // The halt takes effect after this instruction; see resume for how the later resume
            // value becomes this call's result.
            this.halt();
            break;
        case 8194: // Debug_Continue
            // Lets one script resume a halted one; the value replaces the saved top word.
            this.resume(args[0]);
            break;
        case 8195: // IntToHex
        {
            // Unsigned hexadecimal without padding, so -1 gives ffffffff and 255 gives ff.
            String hex = Integer.toHexString(args[0]);
            return this.registerObject(hex);
        }
        case 8196: // SysTime in seconds
        {
            // Seconds since the epoch, truncated to int.
            int time = (int) (System.currentTimeMillis() / 1000L);
            return time;
        }
        case 8200: // PublishEvent
        {
            String event = (String) this.resolveValue(args[0]);
            ChatMessage.postNotice(event);
            break;
        }
        case 8208:
        {
            String text = (String) this.resolveValue(args[0]);
            Object separator = this.resolveValue(args[1]);
            // Splits on the first char of the separator string.
            return this.registerObject(TextUtil.splitByChar(text, ((String) separator).charAt(0)));
        }
        case 8210: // Freeze
            Game.paused = true;
            break;
        case 8211: // CleanText
            ChatMessage.clearAll();
            break;
        case 8212: // Detach
        {
            RequestTask task = (RequestTask) this.resolveValue(args[0]);
            task.callback = null;
            break;
        }
        case 8213: // SFX
            // Only 1 enables sound.
            Game.soundEnabled = args[0] == 1;
            break;
        case 8215: // GoTo
        {
            Object url = this.resolveValue(args[0]);
            // Hands the text to the MIDlet's platformRequest.
            WuLin2MIDLet.instance.platformRequest((String) url);
            break;
        }
        case 8216: // async request, mode 1
        {
            Object url = this.resolveValue(args[0]);
            // Runs on its own thread with this machine passed to the task; no handle is returned,
            // so the script can't detach the task or read its data.
            RequestTask task = new RequestTask((String) url, 1, this);
            new Thread(task).start();
            break;
        }
        case 8217: // async request, mode 0
        {
            String endpoint = (String) this.resolveValue(args[0]);

            if (args[1] == 1)
            {
                // A flag of 1 prefixes the endpoint with p.
                endpoint = "p" + endpoint;
            }

            RequestTask task = new RequestTask(endpoint, 0, this);
            new Thread(task).start();
            // The handle lets the script read task.data with 8218 or detach with 8212; it is
            // temporary until moved with builtin 16.
            return this.registerObject(task);
        }
        case 8218: // request data
        {
            RequestTask task = (RequestTask) this.resolveValue(args[0]);
            // 0 while data is still null.
            return this.registerObject(task.data);
        }
        case 8220: // FrameDelta
            // Game.elapsedTime truncated to int.
            return (int) Game.elapsedTime;
        case 8221: // NOT
            // Bitwise complement, so ~5 is -6.
            return ~args[0];
        case 8222: // DrawLine
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            g.drawLine(args[1], args[2], args[3], args[4]);
            break;
        }
        case 8223: // FillRoundRect
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            g.fillRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
            break;
        }
        case 8224: // DrawTextBlock
        {
            Object g = this.resolveValue(args[0]);
            String text = (String) this.resolveValue(args[1]);
            // Passes the fixed value 20 followed by args[4] and args[5] to Game.drawTextShadowed.
            Game.drawTextShadowed((Graphics) g, text, args[2], args[3], 20, args[4], args[5]);
            break;
        }
        case 8226: // async request, mode 2
        {
            Object urlObj = this.resolveValue(args[0]);
            Object dataObj = this.resolveValue(args[1]);
            // Sends the URL and the data joined by a newline as one request string in mode 2.
            RequestTask task = new RequestTask((String) urlObj + "\n"
                                        + (String) dataObj, 2, this);
            new Thread(task).start();
            break;
        }
        case 8227: // GetStat
            return Game.player.getStat(args[0]);
        case 8229: // StatBar
        {
            Object g = this.resolveValue(args[0]);
            String label = (String) this.resolveValue(args[1]);
            // A fixed 1 is passed between the geometry and the flag.
            TextUtil.drawLabeledTab((Graphics) g, args[2], args[3], args[4], 1, args[5] == 1, label);
            break;
        }
        case 8230: // stat name
            // Index into Combatant.STAT_NAMES; an index out of range throws and gives 0.
            return this.registerObject(Combatant.STAT_NAMES[args[0]]);
        case 8232: // DrawTitle
        {
            Object g = this.resolveValue(args[0]);
            // Joins a fixed label and the player's class name with the class description, wrapped
            // to the screen width less GameTask.charHeight and 20 pixels.
            String[] lines = TextUtil.wrapText(
                                      "\u0420\u043e\u0434 \u0437\u0430\u043d\u044f\u0442\u0438\u0439:" + TextUtil.classNames[Game.player.classId]
                                      + "\n" + TextUtil.classDescriptions[Game.player.classId],
                                      Game.screenWidth - GameTask.charHeight - 20,
                                      GameTask.smallFont
                                  );
            // Each line is drawn one lineStep below the last, starting at args[2].
            for (int i = 0; i < lines.length; i++)
            {
                Game.drawText((Graphics) g, lines[i],
                              args[1], args[2] + i * GameTask.lineStep,
                              20, 0xFFFFFF
                             );
            }

            break;
        }
        case 8233: // BoundInt
            // Number of lineStep-high lines that fit from y to the bottom: height 320, y 40 and
            // step 14 give 20.
            return (Game.screenHeight - args[0]) / GameTask.lineStep;
        case 8245: // ItemDelInv
        {
            Item item = (Item) this.resolveValue(args[0]);

            if (item != null)
            {
                // A given item is taken out of both lists and put into its own slot; without one,
                // slot args[1] gets a fresh Item.createBySlot.
                Game.player.worldItems.removeElement(item);
                Game.player.pendingItems.removeElement(item);
                Game.player.slots[item.slot] = item;
            }
            else
            {
                Game.player.slots[args[1]] = Item.createBySlot((byte) args[1]);
            }

            break;
        }
        case 8246: // RefreshStats
            Game.player.refreshStats();
            break;
        case 8247: // ItemInvUse
        {
            Item item = (Item) this.resolveValue(args[0]);
            item.consume();
            break;
        }
        case 8249: // SetStrokeStyle
        {
            Object obj = this.resolveValue(args[0]);
            int dotted = args[1];
            int style = dotted != 0 ? 1 : 0;
            Graphics g = (Graphics) obj;
            // Nonzero args[1] selects style 1 and zero style 0, the MIDP DOTTED and SOLID values.
            g.setStrokeStyle(style);
            break;
        }
        case 8251: // DrawFrame
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            TextUtil.drawPanel(g, args[1], args[2], args[3], args[4]);
            break;
        }
        case 8253: // ItemSlotEmpty
        {
            int slotIndex = args[0];
            Item slotItem = Game.player.slots[slotIndex];

            // 0 when the slot's item kind is -1, else 1; a null slot entry throws and gives 0.
            if (slotItem.kind == -1)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
        case 8254: // ItemLocated
        {
            Object filter = this.resolveValue(args[1]);

            // An Item filter compares against that item, a String against no item, and anything
            // else returns 0.
            if (filter instanceof Item)
            {
                Item item = (Item) filter;
                byte[] statIds = (byte[]) this.resolveValue(args[0]);
                int slotIndex = args[2];
                return this.registerObject(TextUtil.calcStatDiff(statIds, item, slotIndex));
            }
            else if (filter instanceof String)
            {
                byte[] statIds = (byte[]) this.resolveValue(args[0]);
                int slotIndex = args[2];
                return this.registerObject(TextUtil.calcStatDiff(statIds, null, slotIndex));
            }

            return 0;
        }
        case 8255: // SegIndex
            return this.registerObject(TextUtil.getSlotStates());
        case 8257: // ItemSpriteIds
            if (resolveValue(args[0]) instanceof Item)
            {
                // Returns the array only for a real item that has ids; otherwise the break gives
                // 0.
                Item item = (Item) this.resolveValue(args[0]);

                if (item != null && item.kind != -1)
                {
                    short[] spriteIds = TextUtil.buildSkillArray(item);

                    if (spriteIds != null)
                    {
                        return this.registerObject(spriteIds);
                    }
                }
            }

            break;
        case 8258: // ItemCanUse
        {
            Item item = (Item) this.resolveValue(args[0]);
            return item.canUse() ? 1 : 0;
        }
        case 8259: // ItemReqLevel
        {
            Item item = (Item) this.resolveValue(args[0]);
            return TextUtil.isUsable(item, Game.player) ? 1 : 0;
        }
        case 8261: // ApplyItemCopy
        {
            Item originalItem = (Item) this.resolveValue(args[0]);
            // applyItem receives a copy carrying kind, id, variant and name, with uses replaced by
            // args[1], rather than the original item.
            Item tempItem = new Item(originalItem.kind);
            tempItem.id = originalItem.id;
            tempItem.variant = originalItem.variant;
            tempItem.name = originalItem.name;
            tempItem.uses = (short) args[1];
            Game.player.applyItem(tempItem, originalItem.kind, args[2] != 0);
            break;
        }
        case 8262: // ReadSlot
        {
            byte[] slotData = (byte[]) this.resolveValue(args[0]);
            DataInputStream slotStream = new DataInputStream(new ByteArrayInputStream(slotData));
            // The value read is discarded; builtin 12306 returns it instead.
            Avatar.readSlot(slotStream, (byte) args[1]);
            break;
        }
        case 8263: // Inventory Count
            return Game.player.totalItemCount();
        case 8265: // DrawWrappedText
        {
            Object g = resolveValue(args[0]);
            Object text = resolveValue(args[1]);
            // Wraps to width args[4] and draws each line with anchor 20, one lineStep apart.
            String[] lines = TextUtil.wrapText((String) text, args[4], GameTask.smallFont);
            int i = 0;

            while (i < lines.length)
            {
                ((Graphics) g).drawString(lines[i], args[2], args[3] + GameTask.lineStep * i, 20);
                ++i;
            }

            break;
        }
        case 8266: // ItemColor
        {
            Item item = (Item) this.resolveValue(args[0]);
            return item.getColor(false);
        }
        case 8271: // Item Description
            if (resolveValue(args[0]) instanceof Item)
            {
                Item item = (Item) this.resolveValue(args[0]);

                if (item != null && item.kind != -1)
                {
                    String[] descLines = TextUtil.describeStats(item);

                    if (descLines != null)
                    {
                        return this.registerObject(descLines);
                    }
                }
            }

            break;
        case 8272: // StatsChat
        {
            Object g = this.resolveValue(args[0]);
            String text = (String) this.resolveValue(args[1]);
            // Passes a fixed colour value together with the two flags.
            TextUtil.drawCenteredLabel((Graphics) g, text, args[2], args[3],
                                       args[4], args[5] != 0, 4005888, args[6] != 0);
            break;
        }
        case 8273: // ItemEquipable
            if (resolveValue(args[0]) instanceof Item)
            {
                Item item = (Item) this.resolveValue(args[0]);
                boolean canUse = TextUtil.isEquipable(Game.player.classId, Game.player.baseLevel, item);
                return canUse ? 1 : 0;
            }

            return 0;
        case 8274: // ApplyStat
            // The change is narrowed to a byte first: 300 adds 44 and 200 adds -56.
            Game.player.curStats[args[0]] += (byte) args[1];
            break;
        case 8275: // SetFame
            // Narrowed to short.
            Game.player.fame = (short) args[0];
            break;
        case 8276: // GetEvents
        {
            Object[] eventsArray = new Object[Game.eventList.size()];
            // A snapshot of Game.eventList at this moment.
            Game.eventList.copyInto(eventsArray);
            return this.registerObject(eventsArray);
        }
        case 8277: // GetContainerTitle
        {
            PendingItem pendingItem = (PendingItem) this.resolveValue(args[0]);
            // Builds '[', the flags, a fixed label that closes the bracket and the title, then
            // appends fixed suffixes for endless items and for priority 3.
            String title = "[" + pendingItem.flags + "\u043b\u0432\u043b]" + pendingItem.title;

            if (pendingItem != null && pendingItem.endless)
            {
                title += " (\u0431\u0435\u0441\u043a\u043e\u043d\u0435\u0447\u043d\u044b\u0439)";
            }

            if (pendingItem != null && pendingItem.priority == 3)
            {
                title += " (\u0414\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u043e)";
            }

            return this.registerObject(title);
        }
        case 8278: // GetContainerValueText
        {
            PendingItem pendingItem = (PendingItem) this.resolveValue(args[0]);

            if (pendingItem.description == null)
            {
                // The description is loaded lazily on first request and reused afterwards.
                pendingItem.load();
            }

            return this.registerObject(pendingItem.description);
        }
        case 8279: // GetContainerChildrenText
        {
            String text = "";
            PendingItem pendingItem = (PendingItem) this.resolveValue(args[0]);

            for (int idx = 0; idx < pendingItem.children.size(); idx++)
            {
                ProgressItem progress = (ProgressItem) pendingItem.children.elementAt(idx);
                // Every child's text ends with a newline, the last included.
                text = text + progress.toString() + "\n";
            }

            return this.registerObject(text);
        }
        case 8280: // GetContainerFlags
        {
            PendingItem pendingItem = (PendingItem) this.resolveValue(args[0]);
            return pendingItem.flags;
        }
        case 8281: // GetContainerKey
        {
            PendingItem pendingItem = (PendingItem) this.resolveValue(args[0]);
            return pendingItem.key;
        }
        case 8282: // GetItemStatus color
            if (args[1] < 0)
            {
                // A negative child index gives a fixed colour; otherwise one of two colours is
                // picked by the child's complete flag.
                return 5843483;
            }
            else
            {
                PendingItem pendingItem = (PendingItem) this.resolveValue(args[0]);
                ProgressItem progressItem = (ProgressItem) pendingItem.children.elementAt(args[1]);
                return progressItem.complete ? 11184810 : 14418994;
            }
        case 8283: // SetMode
        {
            byte state = (byte) args[1];

            if (state == 0)
            {
                // Only state 0 finishes the task; other states do nothing.
                Game.finishTask((short) args[0], (byte) 0);
            }

            break;
        }
        case 8284: // MenuAdjust
        {
            int mapId = args[0];
            int x = args[1];
            int y = args[2];
            boolean flipped = args[3] != 0;
            // Map id and coordinates are narrowed to shorts.
            ScreenTask.scheduleMove((short) mapId, (short) x, (short) y, flipped);
            break;
        }
        case 8285: // ItemStatC
        {
            Item item = (Item) this.resolveValue(args[0]);
            item.addBonus((byte) args[1], args[2]);
            break;
        }
        case 8286: // ItemCanUse
        {
            Item item = (Item) this.resolveValue(args[0]);
            return item.canUse() ? 1 : 0;
        }
        case 8287: // GetContainerTags
        {
            String[] tags;
            PendingItem pendingItem = (PendingItem) this.resolveValue(args[0]);

            if (pendingItem.tags == null)
            {
                tags = new String[0];
            }
            else
            {
                tags = new String[pendingItem.tags.length];
                // A copy, so scripts changing the array don't touch the item's tags.
                System.arraycopy(pendingItem.tags, 0, tags, 0, tags.length);
            }

            return this.registerObject(tags);
        }
        case 8288: // DrawUIBox
            // The argument order differs from drawMenu's: g is args[0], the title args[1] and the
            // items args[2], then args[4], args[5], args[3], a fixed 1, args[7] and args[8] as
            // bytes, and args[6]. Keep both sides in step when changing either.
            Game.drawMenu((Graphics) resolveValue(args[0]), (Object[]) resolveValue(args[2]),
                                  null, args[4], args[5], args[3], 1, (byte) args[7],
                                  (byte) args[8], args[6], (String) resolveValue(args[1]),
                                  false, 0);
            break;
        case 8289: // GetFieldText
        {
            String text = Game.player.getFieldText(args[0]);
            return this.registerObject(text);
        }
        case 8290: // Screen Dialogue Close
            Game.pendingDialog = null;
            break;
        case 12289: // Render
            Game.invalidate();
            break;
        case 12291: // DrawOverlay
        {
            Object g = this.resolveValue(args[0]);
            // Builtins 12291 and 12292 differ only in the first flag passed to drawScrollArrows.
            TextUtil.drawScrollArrows((Graphics) g, false, true);
            break;
        }
        case 12292: // DrawOverlay, first flag set
        {
            Object g = this.resolveValue(args[0]);
            TextUtil.drawScrollArrows((Graphics) g, true, true);
            break;
        }
        case 12293: // CreatePipImg
        {
            int index = args[0];
            PipImage image = Game.pipImages[index];
            // Every sprite made from the same index shares this PipImage object and the key last
            // set on it.
            image.setKey((byte) args[1]);
            Sprite sprite = new Sprite();
            sprite.decoder = image;
            return this.registerObject(sprite);
        }
        case 12294: // DrawCenteredText
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            int y = args[2];
            int x = args[1];
            String text = (String) this.resolveValue(args[3]);
            // x and y are passed in that order to GameTask.drawRightAligned.
            GameTask.drawRightAligned(g, x, y, text);
            break;
        }
        case 12295: // MeasureText
        {
            String text = (String) this.resolveValue(args[0]);
            // Wraps markup text to width args[1] with the small font.
            return this.registerObject(TextUtil.wrapMarkup(text, args[1], GameTask.smallFont));
        }
        case 12296: // MenuButton
        {
            Object action = this.resolveValue(args[0]);
            GameTask.handleMenuAction((String) action);
            break;
        }
        case 12298: // GameInputType
            // 0 when Game.isHidden is false; otherwise 2 with a pointer and 1 without.
            if (!Game.isHidden)
            {
                return 0;
            }
            else
            {
                if (Game.hasPointer)
                {
                    return 2;
                }

                return 1;
            }
        case 12299: // Item: From Bytes
        {
            Object bytes = resolveValue(args[0]);
            return this.registerObject(Item.fromBytes((byte[]) bytes));
        }
        case 12300: // Item: Apply To Player
        {
            Item item = (Item) this.resolveValue(args[0]);
            int slot = args[1];
            boolean equip = args[2] == 1;
            Game.player.applyItem(item, slot, equip);
            break;
        }
        case 12301: // Item: Draw Description
        {
            Object obj = this.resolveValue(args[0]);

            if (obj instanceof Item)
            {
                ((Item) obj).drawDescription((Graphics) this.resolveValue(args[1]),
                        args[2], args[3],
                        false, args[4] == 1, args[5] == 1);
            }

            break;
        }
        case 12302: // ConstructOtherPlayersData
        {
            // The count of kind-1 actors, then each of them.
            PacketBuffer packet = new PacketBuffer((short) 0xFFFFFFFF);
            // The count from countByType and the kind-1 filter below must pick the same actors so
            // the count matches the records that follow. The packet is created with id (short) -1
            // and finished before it goes to the script.
            int count = TextUtil.countByType((byte) 1);
            packet.writeInt(count);

            for (int i = 0; i < Game.activeSprites.size(); i++)
            {
                Actor actor = (Actor) Game.activeSprites.elementAt(i);

                if (actor.kind == 1)
                {
                    packet.writeInt(actor.typeCode);
                    packet.writeString(actor.name);
                    packet.writeInt(actor.variant);
                    packet.writeInt(actor.health);
                    packet.writeInt(actor.flags);
                    // A null title is written as an empty string; the other five fields are
                    // written as they are.
                    packet.writeString(actor.title == null ? "" : actor.title);
                }
            }

            packet.finish();
            return this.registerObject(packet);
        }
        case 12306: // ReadSlot from bytes
        {
            byte[] rawData = (byte[]) this.resolveValue(args[0]);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(rawData));
            return this.registerObject(Avatar.readSlot(stream, (byte) args[1]));
        }
        case 12307: // MapData
            return this.registerObject(Game.mapData);
        case 12308: // MapTiles
            return this.registerObject(Game.mapTiles);
        case 12309: // DrawTextC
        {
            Graphics g = (Graphics) this.resolveValue(args[0]);
            String text = (String) this.resolveValue(args[1]);
            int x = args[2];
            int y = args[3];
            int color = args[4];
            boolean shadow = args[5] == 1;
            // Returns the int result of drawMarkupText to the script.
            return TextUtil.drawMarkupText(g, text, x, y, color, shadow);
        }
        case 12310: // ApplyGold
            Game.player.gold += args[0];
            break;
        case 12311: // item lists
        {
            Vector targetVector = null;

            // Codes 0 to 4 choose a player list, and any other code registers null and gives 0.
            // The list itself is returned, so Vec builtins used on it change the player's state.
            if (args[0] == 0)
            {
                targetVector = Game.player.primaryItems;
            }
            else if (args[0] == 1)
            {
                targetVector = Game.player.secondaryItems;
            }
            else if (args[0] == 2)
            {
                targetVector = Game.player.worldItems;
            }
            else if (args[0] == 3)
            {
                targetVector = Game.player.pendingItems;
            }
            else if (args[0] == 4)
            {
                targetVector = Game.player.events;
            }

            return this.registerObject(targetVector);
        }
        case 12312: // GetAvatarSlots
        {
            Item[] slots = Game.player.slots;
            // The player's own slot array rather than a copy, so element stores change the
            // equipment.
            return this.registerObject(slots);
        }
        case 12313: // GetItemName
        {
            Item item = (Item) this.resolveValue(args[0]);
            return this.registerObject(item.name);
        }
        case 12314: // ItemAttributes
        {
            Item item = (Item) this.resolveValue(args[0]);
            // Fixed order that scripts index by position: 0 kind, 1 id, 2 variant, 3 value, 4
            // uses, 5 equipped, 6 levelReq, 7 rarity, 8 slot, 9 maxDurability, 10 durability, 11
            // bonusActive, 12 flags; booleans are 0 or 1.
            int[] attributes = new int[]
            {
                item.kind,
                item.id,
                item.variant,
                item.value,
                item.uses,
                item.equipped ? 1 : 0,
                item.levelReq,
                item.rarity,
                item.slot,
                item.maxDurability,
                item.durability,
                item.bonusActive ? 1 : 0,
                item.flags
            };
            return this.registerObject(attributes);
        }
        case 12315: // GetView
            return this.registerObject(Game.uiState);
        case 12316: // ItemSetUses
        {
            // The new uses value is narrowed to short.
            Object obj = resolveValue(args[0]);
            ((Item) obj).uses = (short) args[1];
            break;
        }
        case 12317: // DrawTextW
        {
            String text = (String) resolveValue(args[1]);
            Object g = resolveValue(args[0]);
            int x = args[2];
            // Draws with anchor 20 and returns the result of drawNumericText.
            return TextUtil.drawNumericText(text, (Graphics) g, x, args[3], 20);
        }
        case 12318: // QuestMenu
            return this.registerObject(GameTask.questMenu);
        case 12319: // UpdateQuestMenu
            Game.openMenu();
            break;
        case 12320: // AddPathPoint
        {
            Avatar avatar = Game.player;
            avatar.addPathPoint((short) args[0], (short) args[1]);
            break;
        }

        }

        // Shared result for builtins that break and for unknown ids.
        return 0;
    }

    /**
     * Returns min when the range is empty or inverted; otherwise min plus the absolute value of a
     * random int reduced modulo max - min. Builtin 3 calls it with (0, 10000).
     */
    public static int randomInRange(int min, int max)
    {
        if (max <= min)
        {
            return min;
        }
        else
        {
            int range = max - min;
            int rand = Math.abs(EtfVm.random.nextInt()) % range;
            return min + rand;
        }
    }

    /**
     * Forwards to Game.testFlag with flag turned into a boolean.
     */
    public boolean testFlag(byte id, byte flag)
    {
        return Game.testFlag(id, flag != 0);
    }

    /**
     * Inverse of Game.isOnline.
     */
    public boolean isOffline()
    {
        return !Game.isOnline();
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        g.drawString(text, x, y, anchor);
    }

    public void drawRectangle(Graphics g, int x, int y, int width, int height)
    {
        g.drawRect(x, y, width, height);
    }

    public void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    public int getWidth()
    {
        return Game.screenWidth;
    }

    public int getHeight()
    {
        return Game.screenHeight;
    }

    /**
     * Length of any of the five array kinds the heap holds; any other object, and null, counts as
     * 1.
     */
    public int arrayLength(Object array)
    {
        if (array instanceof boolean[])
        {
            return ((boolean[]) array).length;
        }
        else if (array instanceof byte[])
        {
            return ((byte[]) array).length;
        }
        else if (array instanceof short[])
        {
            return ((short[]) array).length;
        }
        else if (array instanceof int[])
        {
            return ((int[]) array).length;
        }
        else if (array instanceof Object[])
        {
            return ((Object[]) array).length;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Game.getResource with its flag false.
     */
    public byte[] loadResource(String name)
    {
        return Game.getResource(name, false);
    }

    /**
     * Called by the platform for any command on a Form made by builtin 97. It stores the label for
     * builtin 103 and puts the game canvas back on screen. If a script is halted waiting, it
     * resumes with 1, so the halting call returns 1 after the next run(3).
     */
    public void commandAction(Command command, Displayable disp)
    {
        lastCommand = command.getLabel();
        Game.display.setCurrent(Game.instance);

        if (this.isHalted())
        {
            this.resume(1);
        }
    }

    /**
     * Record type 0 is shared by all three record helpers.
     */
    public static byte[] loadRecord(String name)
    {
        return Game.readRecord(name, (byte) 0);
    }

    public static boolean saveRecord(String name, byte[] data)
    {
        return Game.writeRecord(name, data, (byte) 0);
    }

    /**
     * Deletes the whole record store of that name; a missing store or any other failure is
     * ignored.
     */
    private void deleteRecord(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }
}
