package com.fendanex.h2o.expression;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a host expression, such as the text after "if", into postfix order. The items of the
 * result are Double numbers (NaN for the missing value "."), String column names, Text string
 * literals and Operator values. Bad input throws an Exception whose message names the problem.
 */
public class ExpressionParser {

	/**
	 * Precedence follows the host, highest first: !, ^, negation, * and /, + and -, the relational
	 * operators, &, |. Binary operators of equal precedence are evaluated from left to right, so
	 * 2^3^2 is 64 and -2^2 is -4. MISSING is the function missing().
	 */
	enum Operator {
		NOT("!!", 8, 1),
		POW("^", 7, 2),
		NEG("-", 6, 1),
		MUL("*", 5, 2),
		DIV("/", 5, 2),
		ADD("+", 4, 2),
		SUB("-", 4, 2),
		EQ("==", 3, 2),
		NE("!=", 3, 2),
		GT(">", 3, 2),
		LT("<", 3, 2),
		GE(">=", 3, 2),
		LE("<=", 3, 2),
		AND("&", 2, 2),
		OR("|", 1, 2),
		MISSING("is.na", 9, 1);

		final String rapids; // the Rapids primitive
		final int prec;
		final int arity;

		Operator(String rapids, int prec, int arity) {
			this.rapids = rapids;
			this.prec = prec;
			this.arity = arity;
		}

		boolean isRelational() {
			return prec == 3;
		}
	}

	/**
	 * A string literal. Column names are plain Strings, so literals are wrapped to keep them apart.
	 */
	static final class Text {
		final String value;

		Text(String value) {
			this.value = value;
		}
	}

	// "(" on the operator stack
	private static final Object LPAREN = new Object();

	// 12, 1.5, .5, 5., 1e-3
	private static final Pattern NUMBER = Pattern.compile("(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/**
	 * Returns the expression in postfix order, for example "x > 1 & y == ." gives
	 * [x, 1.0, GT, y, NaN, EQ, AND].
	 */
	public LinkedList<Object> parsePostfix(String expression) throws Exception {
		LinkedList<Object> output = new LinkedList<Object>();
		Deque<Object> ops = new ArrayDeque<Object>();
		// true where an operand may start, so that - and ! are unary there
		boolean operand = true;
		int depth = 0; // operands on the evaluation stack, to catch missing operands early
		int i = 0;
		int n = expression.length();

		while (i < n) {
			char ch = expression.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
				continue;
			}

			if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(expression.charAt(i + 1)))) {
				Matcher m = NUMBER.matcher(expression);
				m.region(i, n);
				m.lookingAt();
				if (!operand)
					throw new Exception("operator expected before " + m.group());
				output.add(Double.valueOf(m.group()));
				depth++;
				operand = false;
				i = m.end();
				continue;
			}

			if (ch == '.') {
				if (!operand)
					throw new Exception("operator expected before .");
				output.add(Double.NaN);
				depth++;
				operand = false;
				i++;
				continue;
			}

			if (Character.isLetter(ch) || ch == '_') {
				int start = i;
				while (i < n && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_'))
					i++;
				String name = expression.substring(start, i);
				if (!operand)
					throw new Exception("operator expected before " + name);
				int k = i;
				while (k < n && Character.isWhitespace(expression.charAt(k)))
					k++;
				if (k < n && expression.charAt(k) == '(') {
					if (!name.equals("missing"))
						throw new Exception("unknown function " + name + "()");
					ops.push(Operator.MISSING);
					ops.push(LPAREN);
					i = k + 1;
					continue; // still expecting an operand
				}
				output.add(name);
				depth++;
				operand = false;
				continue;
			}

			if (ch == '"') {
				int end = expression.indexOf('"', i + 1);
				if (end < 0)
					throw new Exception("unmatched quote");
				if (!operand)
					throw new Exception("operator expected before " + expression.substring(i, end + 1));
				output.add(new Text(expression.substring(i + 1, end)));
				depth++;
				operand = false;
				i = end + 1;
				continue;
			}

			if (ch == '(') {
				if (!operand)
					throw new Exception("operator expected before (");
				ops.push(LPAREN);
				i++;
				continue;
			}

			if (ch == ')') {
				if (operand)
					throw new Exception("operand expected before )");
				while (!ops.isEmpty() && ops.peek() != LPAREN)
					depth = emit((Operator) ops.pop(), output, depth);
				if (ops.isEmpty())
					throw new Exception("unmatched )");
				ops.pop();
				if (!ops.isEmpty() && ops.peek() == Operator.MISSING)
					depth = emit((Operator) ops.pop(), output, depth);
				i++;
				continue;
			}

			// operators
			String two = i + 1 < n ? expression.substring(i, i + 2) : "";
			Operator op;
			int len = 1;
			if (two.equals("==")) {
				op = Operator.EQ;
				len = 2;
			} else if (two.equals("!=") || two.equals("~=")) {
				op = Operator.NE;
				len = 2;
			} else if (two.equals(">=")) {
				op = Operator.GE;
				len = 2;
			} else if (two.equals("<=")) {
				op = Operator.LE;
				len = 2;
			} else if (ch == '=') {
				throw new Exception("= invalid, == is required");
			} else if (ch == '>') {
				op = Operator.GT;
			} else if (ch == '<') {
				op = Operator.LT;
			} else if (ch == '!' || ch == '~') {
				op = Operator.NOT;
			} else if (ch == '&') {
				op = Operator.AND;
			} else if (ch == '|') {
				op = Operator.OR;
			} else if (ch == '+') {
				op = Operator.ADD;
			} else if (ch == '-') {
				op = operand ? Operator.NEG : Operator.SUB;
			} else if (ch == '*') {
				op = Operator.MUL;
			} else if (ch == '/') {
				op = Operator.DIV;
			} else if (ch == '^') {
				op = Operator.POW;
			} else {
				throw new Exception(ch + " invalid");
			}
			i += len;

			if (op.arity == 1) {
				// prefix operators wait for their operand
				if (!operand)
					throw new Exception("operator expected before " + (ch == '~' ? "~" : "!"));
				ops.push(op);
				continue;
			}

			if (operand)
				throw new Exception("operand expected before " + op.rapids);
			while (!ops.isEmpty() && ops.peek() != LPAREN && ((Operator) ops.peek()).prec >= op.prec)
				depth = emit((Operator) ops.pop(), output, depth);
			ops.push(op);
			operand = true;
		}

		if (operand)
			throw new Exception(output.isEmpty() && ops.isEmpty() ? "expression required" : "operand expected at end");
		while (!ops.isEmpty()) {
			if (ops.peek() == LPAREN)
				throw new Exception("unmatched (");
			depth = emit((Operator) ops.pop(), output, depth);
		}
		return output;
	}

	private static int emit(Operator op, LinkedList<Object> output, int depth) throws Exception {
		if (depth < op.arity)
			throw new Exception("operand expected for " + op.rapids);
		output.add(op);
		return depth - op.arity + 1;
	}
}
