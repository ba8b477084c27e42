package com.fendanex.h2o.expression;

import com.fendanex.h2o.expression.ExpressionParser.Operator;
import com.fendanex.h2o.expression.ExpressionParser.Text;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

/**
 * Writes a postfix expression from ExpressionParser as an H2O Rapids expression. A column becomes
 * "(cols frame [i])", so the result is a one-column frame wherever a column takes part, and a
 * plain number otherwise.
 */
public class Evaluator {

	// what an operand on the stack is
	private static final int NUMBER = 0;
	private static final int MISSING = 1; // the missing value "."
	private static final int TEXT = 2; // a string literal
	private static final int COLUMN = 3; // anything built on a column

	private static final class Operand {
		final String ast;
		final int kind;

		Operand(String ast, int kind) {
			this.ast = ast;
			this.kind = kind;
		}
	}

	private Evaluator() {
	}

	/**
	 * Columns are looked up by name in cols and read from work, or from tmp when ins is not null:
	 * then the caller has bound the rows ins of work to tmp, as StH2OParser.generateIfInExpr does.
	 *
	 * Comparing with "." tests for missing, as the host treats missing as larger than any number:
	 * "x == ." and "x >= ." give (is.na x), "x != ." and "x < ." give (!! (is.na x)), "x <= ." is
	 * always true and "x > ." always false. Elsewhere "." is NaN, so "x + ." is missing. In <, <=, >
	 * and >= a missing value also counts as larger than any number ("x > 5" holds for it); == and
	 * != follow H2O. Strings may only be compared with == and !=.
	 *
	 * Returns null after printing an error for an unknown column or a type mismatch.
	 */
	public static String evaluate(LinkedList<Object> postfix, String work, String tmp, String[] cols,
			long[] ins) {
		String frame = ins == null ? work : tmp;
		Deque<Operand> stack = new ArrayDeque<Operand>();

		for (Object item : postfix) {
			if (item instanceof Double) {
				double d = (Double) item;
				if (Double.isNaN(d)) {
					stack.push(new Operand("NaN", MISSING));
				} else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
					stack.push(new Operand(String.valueOf((long) d), NUMBER));
				} else {
					stack.push(new Operand(String.valueOf(d), NUMBER));
				}
			} else if (item instanceof Text) {
				String s = ((Text) item).value;
				stack.push(new Operand("\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"", TEXT));
			} else if (item instanceof String) {
				int idx = StH2OFrameUtil.getColumnIndex(cols, (String) item);
				if (idx < 0) {
					SFIToolkit.errorln("column {bf:" + item + "} not found in {bf:" + work + "} H2O frame");
					return null;
				}
				stack.push(new Operand("(cols " + frame + " [" + idx + "])", COLUMN));
			} else {
				Operator op = (Operator) item;
				if (op.arity == 1) {
					Operand a = stack.pop();
					if (a.kind == TEXT) {
						SFIToolkit.errorln("type mismatch");
						return null;
					}
					if (op == Operator.NEG) {
						stack.push(new Operand("(- 0 " + a.ast + ")", kindOf(a, a)));
					} else {
						stack.push(new Operand("(" + op.rapids + " " + a.ast + ")", kindOf(a, a)));
					}
					continue;
				}

				Operand b = stack.pop();
				Operand a = stack.pop();
				if (op.isRelational() && (a.kind == MISSING) != (b.kind == MISSING)) {
					Operand x = a.kind == MISSING ? b : a;
					// with "." on the left, the comparison is read the other way round
					Operator rel = a.kind == MISSING ? flip(op) : op;
					if (x.kind == TEXT) {
						SFIToolkit.errorln("type mismatch");
						return null;
					}
					if (rel == Operator.EQ || rel == Operator.GE) {
						stack.push(new Operand("(is.na " + x.ast + ")", kindOf(x, x)));
						continue;
					}
					if (rel == Operator.NE || rel == Operator.LT) {
						stack.push(new Operand("(!! (is.na " + x.ast + "))", kindOf(x, x)));
						continue;
					}
					// "x <= ." always holds and "x > ." never does
					stack.push(new Operand("(" + (rel == Operator.LE ? ">=" : "<") + " (is.na " + x.ast + ") 0)",
							kindOf(x, x)));
					continue;
				}
				if ((a.kind == TEXT || b.kind == TEXT)
						&& !((op == Operator.EQ || op == Operator.NE) && a.kind != MISSING && b.kind != MISSING)) {
					SFIToolkit.errorln("type mismatch");
					return null;
				}
				if (op.isRelational() && op != Operator.EQ && op != Operator.NE) {
					a = ordered(a);
					b = ordered(b);
				}
				stack.push(new Operand("(" + op.rapids + " " + a.ast + " " + b.ast + ")", kindOf(a, b)));
			}
		}

		return stack.pop().ast;
	}

	// a missing value of a column becomes the host's missing value, larger than any number
	private static Operand ordered(Operand x) {
		if (x.kind != COLUMN) {
			return x;
		}
		return new Operand("(ifelse (is.na " + x.ast + ") 8.98846567431158e307 " + x.ast + ")", COLUMN);
	}

	private static int kindOf(Operand a, Operand b) {
		return (a.kind == COLUMN || b.kind == COLUMN) ? COLUMN : NUMBER;
	}

	// ". > x" is "x < ."
	private static Operator flip(Operator op) {
		switch (op) {
			case GT:
				return Operator.LT;
			case LT:
				return Operator.GT;
			case GE:
				return Operator.LE;
			case LE:
				return Operator.GE;
			default:
				return op;
		}
	}
}
