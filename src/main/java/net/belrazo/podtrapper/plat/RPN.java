/*
 * Derives a five-digit code from an id by evaluating a postfix expression once per id character.
 * calcRpn feeds each character to getKey, which runs the tokens on a fresh MyIntStack with the
 * variables i, c and key; each result becomes key for the next character.
 */
package net.belrazo.podtrapper.plat;

import java.util.Vector;

import net.belrazo.util.Utilities;

public class RPN {
	
	private static final String OP_MULT = "*";
	private static final String OP_PLUS = "+";
	private static final String OP_MINUS = "-";
	private static final String OP_DIV = "/";
	private static final String OP_MOD = "%";
	private static final String OP_BITAND = "&";
	private static final String OP_BITOR = "|";
	private static final String OP_AND = "&&";
	private static final String OP_NOT = "!";
	private static final String OP_OR = "||";
	private static final String OP_GT = ">";
	private static final String OP_GTEQ = ">=";
	private static final String OP_LT = "<";
	private static final String OP_LTEQ = "<=";
	private static final String OP_EQ = "==";
	private static final String OP_SET = "=";
	private static final String OP_SHIFTR = ">>";
	private static final String OP_SHIFTL = "<<";
	private static final String OP_COMP = "~";
	
	public static String calcRpn(String id, String rpn) {
		//ids longer than 10 chars are reduced to their first and last 5 chars
		if (id.length() > 10) {
			// Example: "abcdefghijkl" becomes "abcde" + "hijkl", so i then ranges over 0..9.
			id = id.substring(0,5)+id.substring(id.length() - 5);
		}
		Vector ops = Utilities.splitOnWhitespace(rpn);
		// With "key 31 * c +" and id "ab": 0*31+97 = 97, then 97*31+98 = 3105, which is padded
		// below to "03105".
		int key = 0;
		for (int i=0; i<id.length(); i++) {
			char c = id.charAt(i);
			key = getKey(i, c, key, ops);
		}
		// Int overflow during evaluation wraps. Masking to 16 bits keeps the result within
		// 0..65535, so it never needs more than five digits. An empty id skips the loop and yields
		// "00000".
		key = key & 0xffff;
		String rVal = String.valueOf(key);
		while (rVal.length() < 5) {
			rVal = "0"+rVal;
		}
		return rVal;
	}

	/**
	 * Returns the top value after all tokens and ignores any values left beneath it. Unknown words
	 * reach Integer.parseInt and throw NumberFormatException. Too few operands, or an empty
	 * expression, throw from pop.
	 */
	private static int getKey(int i, char c, int key, Vector ops) {
		MyIntStack stack = new MyIntStack();
		int numOps = ops.size();
		for (int j = 0; j < numOps; j++) {
			String token = (String) ops.elementAt(j);
			if (!isOperator(token)) {
				if (!isVar(token)) {
					stack.push(Integer.parseInt(token));
				}
				else {
					stack.push(getVarVal(token, i, c, key));
				}
			}
			else {
				//is operator
				if (isBinaryOperator(token)) {
					// The top is the right operand: "10 3 -" gives 7.
					int op2 = stack.pop();
					int op1 = stack.pop();
					stack.push(doOp(token, op1, op2));
				}
				else {
					int op = stack.pop();
					stack.push(doOp(token, op));
				}
			}
		}
		return stack.pop();
	}

	/**
	 * Tokens match exactly, so "&" and "&&" differ; / and % throw ArithmeticException when op2 is
	 * 0.
	 */
	private static int doOp(String token, int op1, int op2) {
		int i;
		if (OP_PLUS.equals(token)) {
			i = op1+op2;
		}
		else if (OP_MINUS.equals(token)) {
			i = op1-op2;
		}
		else if (OP_MULT.equals(token)) {
			i = op1*op2;
		}
		else if (OP_DIV.equals(token)) {
			i = op1/op2;
		}
		else if (OP_SET.equals(token)) { 
			throw new IllegalArgumentException("'=' operator not supported");
		}
		else if (OP_MOD.equals(token)) {
			// The sign follows op1: -7 and 3 give -7 - (-2*3) = -1, like Java's %.
			i = op1 - ((op1/op2) * op2);
		}
		else if (OP_EQ.equals(token)) {
			i = (op1 == op2) ? 1 : 0;
		}
		else if (OP_GTEQ.equals(token)) {
			i = (op1 >= op2) ? 1 : 0;
		}
		else if (OP_LTEQ.equals(token)) {
			i = (op1 <= op2) ? 1 : 0;
		}
		else if (OP_AND.equals(token)) {
			// Only values exactly 1 count as true, so 2 && 1 gives 0; || below treats any nonzero
			// value as true.
			i = ((op1 == 1) && (op2 == 1)) ? 1 : 0;
		}
		else if (OP_OR.equals(token)) {
			i = ((op1 == 0) && (op2 == 0)) ? 0 : 1;
		}
		else if (OP_GT.equals(token)) {
			i = (op1 > op2) ? 1 : 0;
		}
		else if (OP_LT.equals(token)) {
			i = (op1 < op2) ? 1 : 0;
		}
		else if (OP_BITAND.equals(token)) {
			i = op1 & op2;
		}
		else if (OP_BITOR.equals(token)) {
			i = op1 | op2;
		}
		else if (OP_SHIFTR.equals(token)) {
			i = op1 >> op2;
		}
		else if (OP_SHIFTL.equals(token)) {
			i = op1 << op2;
		}
		else {
			throw new IllegalArgumentException(token+" is not a binary op");
		}
		return i;
	}

	/**
	 * ! maps 0 to 1 and anything else to 0; ~ flips all bits.
	 */
	private static int doOp(String token, int op) {
		int i;
		if (OP_NOT.equals(token)) {
			i = (op == 0) ? 1 : 0;
		}
		else if (OP_COMP.equals(token)) {
			i = ~op;
		}
		else {
			throw new IllegalArgumentException(token+" is not a unary op");
		}
		return i;
	}

	private static int getVarVal(String token, int i, char c, int key) {
		int val;
		if ("i".equals(token)) {
			val = i;
		}
		else if ("c".equals(token)) {
			val = (int) c;
		}
		else if ("key".equals(token)) {
			val = key;
		}
		else {
			throw new IllegalArgumentException(token+" is not a variable");
		}
		return val;
	}

	private static boolean isOperator(String token) {
		return isBinaryOperator(token) ? true : (OP_NOT.equals(token) || OP_COMP.equals(token));
	}

	private static boolean isVar(String token) {
		return "i".equals(token) || "c".equals(token) || "key".equals(token);
	}

	private static boolean isBinaryOperator(String token) {
		return (OP_PLUS.equals(token) || OP_MINUS.equals(token) || OP_MULT.equals(token) || OP_DIV.equals(token) || OP_SET.equals(token)
			|| OP_MOD.equals(token) || OP_EQ.equals(token) || OP_GTEQ.equals(token) || OP_LTEQ.equals(token)
			|| OP_AND.equals(token) || OP_OR.equals(token) || OP_GT.equals(token) || OP_LT.equals(token)
			|| OP_BITAND.equals(token) || OP_BITOR.equals(token) || OP_SHIFTR.equals(token) || OP_SHIFTL.equals(token));
	}
	
	/**
	 * Holds at most 20 ints; overflow or popping an empty stack throws IllegalArgumentException.
	 * The array length is a separate literal, so MAX_SIZE must not exceed it.
	 */
	private static class MyIntStack {
		private static final int MAX_SIZE = 20;
		int[] stack = new int[20];
		int size = 0;
	
		public MyIntStack() {}
		
		public void push(int i) {
			if (size == MAX_SIZE) {
				throw new IllegalArgumentException("Too large on stack");
			}
			else {
				stack[size++] = i;
			}
		}
		
		public int pop() {
			if (size == 0) {
				throw new IllegalArgumentException("Nothing on stack to pop");
			}
			else {
				return stack[--size];
			}
		}
		
	}
	
	

}
