// Stand-in helper of the host's algo engine: parser/evaluator of DataSet expressions (fields, 'text', 0L, is [not] null, comparisons, and/or, "expr as alias").
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public final class Expr {
    private final Function<Object[], Object> fn;
    public final DataType type;
    /** The index of the field when the expression is a plain field, else -1. */
    private final int fieldIndex;

    private Expr(Function<Object[], Object> fn, DataType type) {
        this(fn, type, -1);
    }

    private Expr(Function<Object[], Object> fn, DataType type, int fieldIndex) {
        this.fn = fn;
        this.type = type;
        this.fieldIndex = fieldIndex;
    }

    /** One item of a select list: the expression and the name of its output column. */
    public static final class Item {
        public final Expr expr;
        public final String alias;

        Item(Expr expr, String alias) {
            this.expr = expr;
            this.alias = alias;
        }
    }

    public Object eval(Object[] row) {
        return fn.apply(row);
    }

    public boolean test(Object[] row) {
        return Boolean.TRUE.equals(eval(row));
    }

    /** Parses a whole expression. */
    public static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        p.expectEnd();
        return e;
    }

    /** Parses a select list "expr [[as] alias], ..."; without an alias a column is named by its field, else by its text. */
    public static List<Item> parseSelect(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        List<Item> items = new ArrayList<>();
        while (true) {
            int start = p.tokens.get(p.pos).start;
            Expr e = p.or();
            int end = p.tokens.get(p.pos).start;
            String alias = e.fieldIndex >= 0 ? meta.getField(e.fieldIndex).getName() : text.substring(start, end).trim();
            if (p.peekWord("as")) {
                p.pos++;
                alias = p.ident();
            } else if (p.peek().kind == 'I' && !p.isKeyword(p.peek().text)) {
                alias = p.ident();
            }
            items.add(new Item(e, alias));
            if (p.peek().kind == ',') {
                p.pos++;
                continue;
            }
            p.expectEnd();
            return items;
        }
    }

    private static final class Tok {
        final char kind; // I ident, N number, S string, O operator, ',' comma, E end
        final String text;
        final Object value;
        final int start;

        Tok(char kind, String text, Object value, int start) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
        }
    }

    private static final class Parser {
        final String src;
        final RowMeta meta;
        final List<Tok> tokens = new ArrayList<>();
        int pos;

        Parser(String src, RowMeta meta) {
            this.src = src;
            this.meta = meta;
            lex();
        }

        void lex() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    int s = i++;
                    while (true) {
                        if (i >= n) throw error("unclosed string", s);
                        char d = src.charAt(i++);
                        if (d == '\'') {
                            if (i < n && src.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    tokens.add(new Tok('S', src.substring(s, i), sb.toString(), s));
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    int s = i;
                    while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) i++;
                    String num = src.substring(s, i);
                    Object v;
                    if (i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l')) {
                        i++;
                        v = new BigDecimal(num).longValueExact();
                    } else if (num.indexOf('.') >= 0) {
                        v = new BigDecimal(num);
                    } else {
                        long l = Long.parseLong(num);
                        v = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                    }
                    tokens.add(new Tok('N', src.substring(s, i), v, s));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$.".indexOf(src.charAt(i)) >= 0)) i++;
                    tokens.add(new Tok('I', src.substring(s, i), null, s));
                } else if (c == ',') {
                    tokens.add(new Tok(c, String.valueOf(c), null, i++));
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                        tokens.add(new Tok('O', two, null, i));
                        i += 2;
                    } else if ("=<>".indexOf(c) >= 0) {
                        tokens.add(new Tok('O', String.valueOf(c), null, i++));
                    } else {
                        throw error("unexpected character '" + c + "'", i);
                    }
                }
            }
            tokens.add(new Tok('E', "", null, n));
        }

        IllegalArgumentException error(String msg, int at) {
            return new IllegalArgumentException("Bad expression \"" + src + "\" at " + at + ": " + msg);
        }

        Tok peek() {
            return tokens.get(pos);
        }

        boolean peekWord(String w) {
            Tok t = peek();
            return t.kind == 'I' && t.text.equalsIgnoreCase(w);
        }

        boolean isKeyword(String s) {
            String l = s.toLowerCase(Locale.ROOT);
            return l.equals("and") || l.equals("or") || l.equals("not") || l.equals("is") || l.equals("null")
                    || l.equals("as");
        }

        void expectWord(String w) {
            if (!peekWord(w)) throw error("expected '" + w + "'", peek().start);
            pos++;
        }

        void expectEnd() {
            if (peek().kind != 'E') throw error("unexpected '" + peek().text + "'", peek().start);
        }

        String ident() {
            Tok t = peek();
            if (t.kind != 'I') throw error("expected a name", t.start);
            pos++;
            return t.text;
        }

        Expr or() {
            Expr l = and();
            while (peekWord("or")) {
                pos++;
                Expr a = l;
                Expr b = and();
                l = new Expr(r -> Boolean.TRUE.equals(a.eval(r)) || Boolean.TRUE.equals(b.eval(r)), DataType.BooleanType);
            }
            return l;
        }

        Expr and() {
            Expr l = cmp();
            while (peekWord("and")) {
                pos++;
                Expr a = l;
                Expr b = cmp();
                l = new Expr(r -> Boolean.TRUE.equals(a.eval(r)) && Boolean.TRUE.equals(b.eval(r)), DataType.BooleanType);
            }
            return l;
        }

        Expr cmp() {
            Expr a = primary();
            if (peekWord("is")) {
                pos++;
                boolean isNot = peekWord("not");
                if (isNot) pos++;
                expectWord("null");
                return new Expr(r -> (a.eval(r) == null) != isNot, DataType.BooleanType);
            }
            Tok t = peek();
            if (t.kind == 'O' && CMP_OPS.contains(t.text)) {
                pos++;
                Expr b = primary();
                String op = t.text;
                return new Expr(r -> compare(op, a.eval(r), b.eval(r)), DataType.BooleanType);
            }
            return a;
        }

        Expr primary() {
            Tok t = peek();
            pos++;
            switch (t.kind) {
                case 'N':
                case 'S':
                    Object v = t.value;
                    return new Expr(r -> v, DataType.of(v));
                case 'I':
                    String l = t.text.toLowerCase(Locale.ROOT);
                    if (l.equals("null")) return new Expr(r -> null, DataType.AnyType);
                    int idx = meta.getFieldIndex(t.text, false);
                    if (idx < 0) throw error("unknown field '" + t.text + "' (fields: " + meta + ")", t.start);
                    return new Expr(r -> r[idx], meta.getField(idx).getDataType(), idx);
                default:
                    throw error("unexpected '" + t.text + "'", t.start);
            }
        }
    }

    private static final List<String> CMP_OPS = java.util.Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=");

    /** SQL-like comparison: a null operand makes any comparison false. */
    static Boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) return false;
        int c = Vals.compare(a, b);
        switch (op) {
            case "=":
            case "==": return c == 0;
            case "!=":
            case "<>": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            default: return c >= 0;
        }
    }
}
