/*
 * Parses the argument text of a Stata-style command into a column list, an if condition, an in
 * range and a using target, then turns those pieces into H2O row-selection expressions. The code
 * expects this order: set ifable, inable and usable, construct with the raw text, call
 * parseSyntax(), then parseObs() with the frame's row count, then pass nobs and ifstr to
 * generateIfInExpr(). Errors print through SFIToolkit and return codes 100, 101, 111 or 198.
 * getVarlist expands column names against a frame without touching parser state.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.expression.Evaluator;
import com.fendanex.h2o.expression.ExpressionParser;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.sfi.SFIToolkit;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class StH2OParser {
	/**
	 * All start false, so a caller must set them before parseSyntax or if and in are rejected with
	 * 101; usable picks which parsing branch runs.
	 */
	public boolean ifable;
	public boolean inable;
	public boolean usable;
	public String ifstr;
	/**
	 * Two-element in range. After parseIn it holds 1-based numbers, with negatives counting from
	 * the end; after parseObs, a 0-based start and an exclusive end. Null means no in clause.
	 */
	public long nobs[];
	public String usestr;
	public String colstr;

	private String token;

	public StH2OParser(String s) {
		this.ifable = false;
		this.inable = false;
		this.usable = false;
		this.ifstr = "";
		this.nobs = null;
		this.usestr = "";
		this.colstr = "";
		this.token = s;
	}

	/**
	 * Accepts n, a/b, f/b and a/l. A single number sets both ends; f means row 1 and l means -1,
	 * the last row. Zero at either end, or a slash at either edge, is rejected. "-5/l" gives {-5,
	 * -1}, which parseObs resolves later.
	 */
	private int parseIn(String in) {
		long res[] = new long[2];
		int pos = in.indexOf("/");

		if (pos >= 0) {
			if (in.substring(0, 1).equals("/")
					|| in.substring(in.length() - 1).equals("/")) {
				SFIToolkit.errorln("'/' invalid observation number");
				return 198;
			}
			String begin = in.substring(0, pos).toLowerCase();
			String end = in.substring(pos + 1).toLowerCase();

			if (begin.equals("f") || begin.equals("F")) {
				res[0] = 1;
				try {
					res[1] = Long.parseLong(end);
				} catch (Exception e) {
					SFIToolkit.errorln("'" + end
							+ "' invalid observation number");
					return 198;
				}
			} else if (end.equals("l") || end.equals("L")) {
				res[1] = -1;
				try {
					res[0] = Long.parseLong(begin);
				} catch (Exception e) {
					SFIToolkit.errorln("'" + begin
							+ "' invalid observation number");
					return 198;
				}
			} else {
				try {
					res[0] = Long.parseLong(begin);
				} catch (Exception e) {
					SFIToolkit.errorln("'" + begin
							+ "' invalid observation number");
					return 198;
				}

				try {
					res[1] = Long.parseLong(end);
				} catch (Exception e) {
					SFIToolkit.errorln("'" + end
							+ "' invalid observation number");
					return 198;
				}
			}
		} else {
			try {
				res[0] = res[1] = Long.parseLong(in);
			} catch (Exception e) {
				SFIToolkit.errorln("'" + in + "' invalid observation number");
				return 198;
			}
		}

		if (res[0] == 0 || res[1] == 0) {
			SFIToolkit.errorln("'0' invalid observation number");
			return 198;
		}
		this.nobs = res;
		return 0;
	}

	/**
	 * Resolves negative ends against nrow and checks order and bounds. With nrow 100 and {-5, -1},
	 * the ends become 96 and 100, then the start drops to 95. Because the start is decremented in
	 * place, this must run once per parse.
	 */
	public int parseObs(long nrow) {
		if (nobs == null)
			return 0;

		if (nobs[0] < 0)
			nobs[0] += nrow + 1;
		if (nobs[0] < 1 || nobs[0] > nrow) {
			SFIToolkit.errorln("observation numbers out of range");
			return 198;
		}

		if (nobs[1] < 0)
			nobs[1] += nrow + 1;
		if (nobs[1] > nrow) {
			SFIToolkit.errorln("observation numbers out of range");
			return 198;
		}

		if (nobs[0] > nobs[1]) {
			SFIToolkit.errorln("observation numbers out of range");
			return 198;
		}

		nobs[0]--;
		return 0;
	}

	/**
	 * Splits on single spaces, so runs of spaces give empty tokens, which every clause skips.
	 * Plain words join colstr only before any if, in or using has been seen; after that they are
	 * an error. Each clause may appear once.
	 */
	public int parseSyntax() {
		if (token == null)
			return 0;

		String[] tokens = token.trim().split(" ");
		int i = 0, j = 0, startj = 0, pos = 0, rc = 0;

		if (this.usable) {
			if (tokens.length == 0) {
				SFIToolkit.errorln("using required");
				return 100;
			} else if (tokens.length == 1) {
				this.usestr = tokens[0];
				if (this.usestr.length() > 1 && this.usestr.startsWith("\"")
						&& this.usestr.endsWith("\""))
					this.usestr = this.usestr.substring(1,
							this.usestr.length() - 1);
			} else {
				for (i = 0; i < tokens.length; i++) {
					if (tokens[i].equals("if")) {
						if (!this.ifable) {
							SFIToolkit.errorln("if not allowed");
							return 101;
						} else {
							if (!this.ifstr.equals("")) {
								SFIToolkit.errorln("invalid syntax");
								return 198;
							} else {
								if (i == tokens.length - 1) {
									SFIToolkit.errorln("if not found");
									return 111;
								} else {
									// Gathers condition tokens up to the next in or using. Setting
									// i to j - 1 lets the outer loop's increment land on that
									// keyword. A keyword right after if, or a second if, is an
									// error.
									startj = i + 1;
									for (j = startj; j < tokens.length; j++) {
										if (tokens[j].equals("if")
												&& !this.ifable) {
											SFIToolkit.errorln("if not allowed");
											return 101;
										}
										if (j == startj) {
											if (tokens[j].equals("if")
													|| tokens[j].equals("in")
													|| tokens[j].equals("using")) {
												SFIToolkit
														.errorln("if not found");
												return 111;
											}

											if (tokens[j].equals(""))
												continue;
											else
												this.ifstr += " " + tokens[j];
										} else {
											if (tokens[j].equals("if")) {
												SFIToolkit
														.errorln("invalid syntax");
												return 198;
											}
											if (tokens[j].equals("in")
													|| tokens[j]
															.equals("using")) {
												i = j - 1;
												break;
											}

											if (tokens[j].equals(""))
												continue;
											else
												this.ifstr += " " + tokens[j];
										}
										i = j;
									}
									if (this.ifstr.equals("")) {
										SFIToolkit.errorln("if not found");
										return 111;
									}
								}
							}
						}
					} else if (tokens[i].equals("in")) {
						if (!this.inable) {
							SFIToolkit.errorln("in not allowed");
							return 101;
						} else {
							if (this.nobs != null) {
								SFIToolkit.errorln("invalid syntax");
								return 198;
							} else {
								if (i == tokens.length - 1) {
									SFIToolkit
											.errorln("'' invalid observation number");
									return 198;
								} else {
									// Takes the first non-empty token after in as the range; a
									// keyword there is reported as an invalid observation number.
									j = i + 1;
									while (j < tokens.length) {
										if (tokens[j].equals("in")
												&& !this.inable) {
											SFIToolkit.errorln("in not allowed");
											return 101;
										}

										if (tokens[j].equals("if")
												|| tokens[j].equals("in")
												|| tokens[j].equals("using")) {
											SFIToolkit.errorln("'"
													+ tokens[j]
													+ "' invalid observation number");
											return 198;
										} else if (tokens[j].equals("")) {
											j++;
											continue;
										}

										rc = parseIn(tokens[j]);
										if (rc != 0)
											return rc;
										else {
											i = j;
											break;
										}
									}
								}
							}
						}
					} else if (tokens[i].equals("using")) {
						if (!this.usestr.equals("")) {
							SFIToolkit.errorln("invalid syntax");
							return 198;
						} else {
							if (i == tokens.length - 1) {
								SFIToolkit
										.errorln("invalid file specification");
								return 198;
							} else {
								for (j = i + 1; j < tokens.length; j++) {
									if (!tokens[j].equals("")) {
										i = j;
										break;
									}
								}

								// A quoted name may span tokens: "my file.csv" arrives as two
								// tokens and is rejoined with single spaces. A quote inside a
								// later token is an error. i moves past the consumed tokens.
								if (tokens[i].startsWith("\"")) {
									if (tokens[i].endsWith("\"")
											&& !tokens[i].equals("\"")) {
										this.usestr = tokens[i].substring(1,
												tokens[i].length() - 1);
										continue;
									}

									this.usestr = tokens[i].substring(1);
									for (j = i + 1; j < tokens.length; j++) {
										if (tokens[j].endsWith("\"")) {
											this.usestr += " "
													+ tokens[j]
															.substring(
																	0,
																	tokens[j]
																			.length() - 1);
											break;
										}
										pos = tokens[j].indexOf("\"");
										if (pos >= 0) {
											SFIToolkit
													.errorln("invalid '"
															+ tokens[j]
																	.substring(pos + 1)
															+ "'");
											return 198;
										}
										this.usestr += " " + tokens[j];
									}
									i = j;
								} else
									this.usestr = tokens[i];
							}
						}
					} else {
						if (tokens[i].equals(""))
							continue;
						if (!this.ifstr.equals("") || this.nobs != null
								|| !this.usestr.equals("")) {
							SFIToolkit.errorln("invalid '" + tokens[i] + "'");
							return 198;
						} else
							this.colstr += " " + tokens[i];
					}
				}
			}

			// Without a using clause, the column list must be exactly one word, and it becomes the
			// target: "mydata if x>1" yields usestr mydata and ifstr x>1. Two or more words return
			// 100.
			if (this.usestr.equals("")) {
				if (this.colstr.equals("")) {
					SFIToolkit.errorln("using required");
					return 100;
				} else {
					String[] cols = this.colstr.trim().split(" ");
					if (cols.length != 1) {
						SFIToolkit.errorln("using required");
						return 100;
					} else {
						this.usestr = cols[0];
						this.colstr = "";
					}
				}
			}
		} else {
			// Without using support, a lone non-keyword token is the column list (i is still 0),
			// and using anywhere returns 101.
			if (tokens.length == 0)
				return 0;
			else if (tokens.length == 1) {
				if (tokens[0].equals("using")) {
					SFIToolkit.errorln("using not allowed");
					return 101;
				} else if (tokens[0].equals("if")) {
					SFIToolkit.errorln("invalid syntax");
					return 198;
				} else if (tokens[0].equals("in")) {
					SFIToolkit.errorln("'' invalid observation number");
					return 198;
				} else
					this.colstr += " " + tokens[i];
			} else {
				for (i = 0; i < tokens.length; i++) {
					// Same if handling as the branch above, except that using inside the condition
					// returns 101 and only in ends it.
					if (tokens[i].equals("if")) {
						if (!this.ifable) {
							SFIToolkit.errorln("if not allowed");
							return 101;
						} else {
							if (!this.ifstr.equals("")) {
								SFIToolkit.errorln("invalid syntax");
								return 198;
							} else {
								if (i == tokens.length - 1) {
									SFIToolkit.errorln("if not found");
									return 111;
								} else {
									startj = i + 1;
									for (j = startj; j < tokens.length; j++) {
										if (tokens[j].equals("using")) {
											SFIToolkit
													.errorln("using not allowed");
											return 101;
										}

										if (tokens[j].equals("if")
												&& !this.ifable) {
											SFIToolkit.errorln("if not allowed");
											return 101;
										}
										if (j == startj) {
											if (tokens[j].equals("if")
													|| tokens[j].equals("in")) {
												SFIToolkit
														.errorln("if not found");
												return 111;
											}

											if (tokens[j].equals(""))
												continue;
											else
												this.ifstr += " " + tokens[j];
										} else {
											if (tokens[j].equals("if")) {
												SFIToolkit
														.errorln("invalid syntax");
												return 198;
											}
											if (tokens[j].equals("in")) {
												i = j - 1;
												break;
											}

											if (tokens[j].equals(""))
												continue;
											else
												this.ifstr += " " + tokens[j];
										}
										i = j;
									}
									if (this.ifstr.equals("")) {
										SFIToolkit.errorln("if not found");
										return 111;
									}
								}
							}
						}
					} else if (tokens[i].equals("in")) {
						if (!this.inable) {
							SFIToolkit.errorln("in not allowed");
							return 101;
						} else {
							if (this.nobs != null) {
								SFIToolkit.errorln("invalid syntax");
								return 198;
							} else {
								if (i == tokens.length - 1) {
									SFIToolkit
											.errorln("'' invalid observation number");
									return 198;
								} else {
									j = i + 1;
									while (j < tokens.length) {
										if (tokens[j].equals("using")) {
											SFIToolkit
													.errorln("using not allowed");
											return 101;
										}

										if (tokens[j].equals("in")
												&& !this.inable) {
											SFIToolkit.errorln("in not allowed");
											return 101;
										}

										if (tokens[j].equals("if")
												|| tokens[j].equals("in")) {
											SFIToolkit.errorln("'"
													+ tokens[j]
													+ "' invalid observation number");
											return 198;
										} else if (tokens[j].equals("")) {
											j++;
											continue;
										}

										rc = parseIn(tokens[j]);
										if (rc != 0)
											return rc;
										else {
											i = j;
											break;
										}
									}
								}
							}
						}
					} else if (tokens[i].equals("using")) {
						SFIToolkit.errorln("using not allowed");
						return 101;
					} else {
						if (tokens[i].equals(""))
							continue;
						if (!this.ifstr.equals("") || this.nobs != null) {
							SFIToolkit.errorln("invalid '" + tokens[i] + "'");
							return 198;
						} else
							this.colstr += " " + tokens[i];
					}
				}
			}
		}

		// Each piece got a leading space per token, so trimming leaves single-space-separated
		// results.
		this.ifstr = ifstr.trim();
		this.usestr = usestr.trim();
		this.colstr = colstr.trim();
		return 0;
	}

	/**
	 * Expands a column list with the rules of StH2OFrameUtil.getVarlist: exact names, a-b ranges,
	 * ~, * and ? wildcards and unique abbreviations, repeats dropped. The map holds "rc" (Integer,
	 * 0 on success) and, on success, "varlist" (names separated by single spaces). An unknown name
	 * prints StH2OError.varNotFound(name, frameid, h2oml), or StH2OError.notPredictor(name) when
	 * the names are the predictors, and gives 111; any other error gives 198.
	 */
	public static Map<String, Object> getVarlist(String[] colnames,
			String list, String frameid, boolean h2oml, boolean predictors) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// Keeps first-seen order and drops repeats, so "a b a" yields "a b".
		Set<String> res = new LinkedHashSet<String>();
		String miss = null;
		int rc = 0;

		for (String s : list.trim().split("\\s+")) {
			// Exact names are tried before any pattern, so a name that is also a prefix of other
			// names is never ambiguous.
			if (StH2OFrameUtil.isValidColumn(colnames, s)) {
				res.add(s);
				continue;
			}

			// Both ends of a-b must be exact names, and wildcards may not appear. A trailing dash
			// reports the whole token as missing. A null from getBetween gives 198 with no message
			// printed here.
			int pos = s.indexOf("-");
			if (pos >= 0) {
				if (s.indexOf("*") >= 0 || s.indexOf("?") >= 0
						|| s.indexOf("~") >= 0) {
					SFIToolkit.errorln("- invalid name");
					rc = 198;
					break;
				}
				if (pos == s.length() - 1) {
					miss = s;
					break;
				}
				String s1 = s.substring(0, pos);
				String s2 = s.substring(pos + 1);
				if (!StH2OFrameUtil.isValidColumn(colnames, s1)) {
					miss = s1;
					break;
				}
				if (!StH2OFrameUtil.isValidColumn(colnames, s2)) {
					miss = s2;
					break;
				}
				String bet = StH2OFrameUtil.getBetween(colnames, s1, s2);
				if (bet == null) {
					rc = 198;
					break;
				}
				for (String c : bet.trim().split(" "))
					res.add(c);
				continue;
			}

			// Abbreviations need at least one more word character after the quoted prefix, because
			// exact names were handled above. With columns age, agegrp and income, inc matches
			// only income, while ag matches two and is ambiguous.
			String pattern;
			boolean many = false;
			// ~ expands like * but, like an abbreviation, must match exactly one column; * and ?
			// add every match.
			if (s.indexOf("~") >= 0) {
				if (s.indexOf("*") >= 0 || s.indexOf("?") >= 0) {
					SFIToolkit.errorln(s
							+ ": may not combine ~ and *-or-? notation");
					rc = 198;
					break;
				}
				pattern = wildcardRegex(s);
			} else if (s.indexOf("*") >= 0 || s.indexOf("?") >= 0) {
				pattern = wildcardRegex(s);
				many = true;
			} else {
				// abbreviation
				pattern = Pattern.quote(s) + "\\w+";
			}

			// UNICODE_CHARACTER_CLASS lets \w match non-ASCII letters and digits in column names.
			Pattern p = Pattern.compile(pattern,
					Pattern.UNICODE_CHARACTER_CLASS);
			int found = 0;
			String first = null;
			for (String c : colnames) {
				if (p.matcher(c).matches()) {
					if (found == 0)
						first = c;
					if (many)
						res.add(c);
					found++;
				}
			}
			// The first failing token ends the loop, so only one missing name is ever reported.
			if (found == 0) {
				miss = s;
				break;
			}
			if (!many) {
				if (found >= 2) {
					SFIToolkit.errorln(s + " ambiguous abbreviation");
					rc = 198;
					break;
				}
				res.add(first);
			}
		}

		if (miss != null) {
			if (predictors)
				StH2OError.notPredictor(miss);
			else
				StH2OError.varNotFound(miss, frameid, h2oml);
			rc = 111;
		}
		result.put("rc", rc);
		if (rc == 0)
			result.put("varlist", String.join(" ", res));
		return result;
	}

	/**
	 * Translates one character at a time: ~ and * become \w*, ? becomes \w, and any other
	 * character is quoted. So x?_* matches x1_ and xa_b2 but not x12_.
	 */
	private static String wildcardRegex(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '~' || c == '*')
				sb.append("\\w*");
			else if (c == '?')
				sb.append("\\w");
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}

	/**
	 * Any exception from ExpressionParser prints invalid expression and returns null. Otherwise
	 * the postfix list and frame names go to Evaluator.evaluate, and its result is returned
	 * unchanged.
	 */
	public String buildExpr(String expression, String workframe,
			String tmpframe, String[] colnames, long[] ins) {
		LinkedList<Object> exp = null;
		try {
			exp = (new ExpressionParser()).parsePostfix(expression);
		} catch (Exception e) {
			SFIToolkit.errorln("invalid expression");
			return null;
		}
		return Evaluator.evaluate(exp,
				workframe, tmpframe, colnames, ins);
	}

	/**
	 * Expects ins already resolved by parseObs. The in part is a rows form with [start:count], so
	 * {95, 100} gives [95:5]. With only one clause, one rows form is built over workframe. With
	 * both, the slice is wrapped in a tmp= form naming tmpframe, and that form becomes the frame
	 * of an outer rows form filtered by the built condition. With neither, the result is the empty
	 * string.
	 */
	public String generateIfInExpr(String workframe, String tmpframe,
			String[] colnames, String ifexpr, long[] ins) {
		String expr = "";
		if (ins != null) {
			if (!ifexpr.equals("")) {
				expr += " (tmp= " + tmpframe;
				expr += " (rows " + workframe + " [" + ins[0] + ":"
						+ (ins[1] - ins[0]) + "])";
				expr += ")";
			} else
				expr += " (rows " + workframe + " [" + ins[0] + ":"
						+ (ins[1] - ins[0]) + "])";
		}
		if (!ifexpr.equals("")) {
			String buildexpr = buildExpr(ifexpr, workframe, tmpframe, colnames,
					ins);
			// A null condition propagates as null, so the caller can tell a failed build from an
			// empty selection.
			if (buildexpr == null)
				return null;
			if (ins != null)
				expr = " (rows " + expr.trim() + " " + buildexpr + ")";
			else
				expr += " (rows " + workframe + " " + buildexpr + ")";
		}

		return expr;
	}
}
