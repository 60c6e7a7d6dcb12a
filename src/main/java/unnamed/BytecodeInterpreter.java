package unnamed;

public class BytecodeInterpreter {
	
	/**
	 * Seeded from the clock when the class loads, so opcode 24 gives different results between
	 * runs.
	 */
	public static SeededRandom random = new SeededRandom(System.currentTimeMillis());
	public static byte[][] chunks;

	static {
		try {
			// Layout: one byte for the chunk count, then for each chunk a big-endian 16-bit length
			// and that many bytes. On any failure the trace is printed and chunks may stay null or
			// partly filled.
			byte[] data = Game.getResource("atk.fml", false);
			int pos = 0;
			chunks = new byte[data[pos++]&0xFF][];
			for(int i = 0; i < chunks.length; i++) {
				int length = (data[pos++]&0xFF)<<8 | (data[pos++]&0xFF);
				chunks[i] = new byte[length];
				System.arraycopy(data,pos,chunks[i],0,length);
				pos+=length;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//code[0] is the number of register slots, code[1] the stack depth; instructions start at code[2]
	public static int execute(Combatant self, Combatant other, byte[] code, short[] configData) {
		
		// data holds the registers in [0, code[0]) followed by the operand stack. bottom is the
		// stack bottom and top the next free slot. Popping an empty stack yields 0, and pushing
		// onto a full one drops the value.
		class Stack {
			private long[] data;
			private int bottom;
			private int top;
			{
				data = new long[code[0]+code[1]];
				top = bottom = code[0];
			}
			
			public long pop() {
				if(top > bottom) {
					top--;
					return data[top];
				}
				return 0L;
			}
			
			public void pushAt(int i) {
				// Register indexes are only checked against the whole array, so they can also
				// reach stack slots.
				if(i >= 0 && i < data.length)
					push(data[i]);
			}
			
			public void storeAt(int i) {
				if(i >= 0 && i < data.length)
					data[i] = pop();
			}
			
			public void push(long value) {
				if(data.length > top) {
					data[top] = value;
					top++;
				}
			}
			
			public void dup() {
				if(top > bottom && data.length > top) {
					data[top] = data[top-1];
					top++;
				}
			}
			
			public void swap() {
				if(top > bottom+1) {
					long upper = data[top-1];
					data[top-1] = data[top-2];
					data[top-2] = upper;
				}
			}
		}
		final Stack stack = new Stack();
		for(int i = 2; i < code.length; i++) {
			byte operation = code[i];
			switch(operation) {
			case 1:case 2:case 3:case 4:
				//push a big-endian constant of 1 to 4 bytes
				int constant = 0;
				for(int j = 0; j < operation; j++) {
					i++;
					// E.g. operation 2 with bytes 01 2C pushes 300; four bytes with the top bit
					// set push a negative value.
					constant = (constant<<8) | (code[i]&0xFF);
				}
				stack.push(constant);
				break;
			case 5:
				//push stat of self
				i++;
				stack.push(self.getStat(code[i]&0xFF));
				break;
			case 6: {
				//push stat of self with popped value
				int value = (int) stack.pop();
				i++;
				stack.push(self.calcStat(code[i]&0xFF, value));
				break;
			}
			case 7:
				//push stat of other
				i++;
				stack.push(other.getStat(code[i]&0xFF));
				break;
			case 8: {
				//push stat of other with popped value
				int value = (int) stack.pop();
				i++;
				stack.push(other.calcStat(code[i]&0xFF, value));
				break;
			}
			case 9: {
				//push config value
				i++;
				int index = code[i]&0xFF;
				// Indexes above 9 push nothing.
				if(index >= 0 && index <= 9)
					stack.push(configData[index]);
				break;
			}
			case 10:
				//load from reg
				i++;
				stack.pushAt(code[i]&0xFF);
				break;
			case 11:
				//store to reg
				i++;
				stack.storeAt(code[i]&0xFF);
				break;
			case 12:
				//pop
				stack.pop();
				break;
			case 13:
				//dup
				stack.dup();
				break;
			case 14:
				//swap
				stack.swap();
				break;
			case 15: {
				//jump by signed 16-bit offset if popped value is non-zero
				long cond = stack.pop();
				// The offset is relative to the last operand byte, and the loop's i++ follows, so
				// offset 0 continues with the next instruction.
				i += 2;
				if(cond != 0L)
					i += (short) (((code[i-1]&0xFF)<<8) + (code[i]&0xFF));
				break;
			}
			case 16: {
				//jump by signed 16-bit offset if second value is less than top value
				long b = stack.pop();
				long a = stack.pop();
				i += 2;
				if(a < b)
					i += (short) (((code[i-1]&0xFF)<<8) + (code[i]&0xFF));
				break;
			}
			case 17:
				//return
				return (int) stack.pop();
			case 18: {
				//add
				long b = stack.pop();
				stack.push(stack.pop()+b);
				break;
			}
			case 19: {
				//subtract
				long b = stack.pop();
				stack.push(stack.pop()-b);
				break;
			}
			case 20: {
				//multiply
				long b = stack.pop();
				stack.push(stack.pop()*b);
				break;
			}
			case 21: {
				//divide
				long b = stack.pop();
				// A zero divisor throws ArithmeticException out of execute.
				stack.push(stack.pop()/b);
				break;
			}
			case 22: {
				//square
				long a = stack.pop();
				stack.push(a*a);
				break;
			}
			case 23:
				stack.push((int) Combatant.isqrt(stack.pop()));
				break;
			case 24: {
				//random value between the two popped values, inclusive
				long b = stack.pop();
				long a = stack.pop();
				// The offset drawn with bound difference + 1 is added to the smaller value, so
				// either end can result.
				if(a == b) {
					stack.push(a);
					break;
				}
				if(a > b) {
					stack.push(random.nextInt((int) (a - b) + 1) + b);
					break;
				}
				stack.push(random.nextInt((int) (b - a) + 1) + a);
				break;
			}
			case 26:
				//operand byte is skipped
				i++;
				stack.pop();
				break;
			case 27:
				//unconditional jump by signed 16-bit offset
				i += 2;
				i += (short) (((code[i-1]&0xFF)<<8) + (code[i]&0xFF));
				break;
			// Unknown opcodes, including 0 and 25, are skipped as single bytes.
			default:
				break;
			}
		}
		
		// Running off the end returns the top of the stack, or 0 if it is empty.
		return (int) stack.pop();
	}
	
}
