/*
 * Stand-in for the NetRexx runtime's Rexx string type, written for this project: only the members
 * that the launcher calls. A Rexx is a string; the arithmetic is exact decimal arithmetic, and a
 * comparison is numeric when both sides are numbers, otherwise a comparison of the strings with
 * leading and trailing blanks ignored. Positions are 1-based, as in REXX. The first parameter of
 * each Op method (the caller's context) is not used.
 */
package netrexx.lang;

import java.math.BigDecimal;
import java.util.HashMap;

public class Rexx {
    /** A node of an indexed Rexx: leaf is the value at that index. */
    public static class RexxNode {
        public Rexx leaf;

        RexxNode(Rexx leaf) {
            this.leaf = leaf;
            }
        }

    private final String value;
    private HashMap<String, RexxNode> nodes;

    private Rexx(String value) {
        this.value = value;
        }

    public Rexx(boolean b) {
        this(b ? "1" : "0");
        }

    public Rexx(char c) {
        this(String.valueOf(c));
        }

    public Rexx(int i) {
        this(Integer.toString(i));
        }

    public Rexx(long l) {
        this(Long.toString(l));
        }

    public static Rexx toRexx(String s) {
        return s == null ? null : new Rexx(s);
        }

    public static String toString(Rexx r) {
        return r == null ? null : r.value;
        }

    public String toString() {
        return value;
        }

    /** The node at the given index; an index never set reads as this Rexx's own value. */
    public RexxNode getnode(Rexx index) {
        if (nodes == null) nodes = new HashMap<String, RexxNode>();
        return nodes.computeIfAbsent(index.value, k -> new RexxNode(new Rexx(value)));
        }

    /** The value as a number, or null when it is not one. */
    private BigDecimal number() {
        try {
            return new BigDecimal(value.strip());
            }
        catch (NumberFormatException e) {
            return null;
            }
        }

    private BigDecimal toNumber() {
        BigDecimal n = number();
        if (n == null) throw new NumberFormatException("Not a number: " + value);
        return n;
        }

    private int compare(Rexx other) {
        BigDecimal a = number(), b = other.number();
        if (a != null && b != null) return a.compareTo(b);
        return value.strip().compareTo(other.value.strip());
        }

    public boolean OpEq(Object set, Rexx other) { return compare(other) == 0; }
    public boolean OpNotEq(Object set, Rexx other) { return compare(other) != 0; }
    public boolean OpLt(Object set, Rexx other) { return compare(other) < 0; }
    public boolean OpLtEq(Object set, Rexx other) { return compare(other) <= 0; }
    public boolean OpGt(Object set, Rexx other) { return compare(other) > 0; }
    public boolean OpGtEq(Object set, Rexx other) { return compare(other) >= 0; }

    public boolean OpAnd(Object set, Rexx other) { return toboolean() & other.toboolean(); }
    public boolean OpOr(Object set, Rexx other) { return toboolean() | other.toboolean(); }
    public boolean OpNot(Object set) { return !toboolean(); }

    public Rexx OpAdd(Object set, Rexx other) {
        return new Rexx(toNumber().add(other.toNumber()).toPlainString());
        }

    public Rexx OpSub(Object set, Rexx other) {
        return new Rexx(toNumber().subtract(other.toNumber()).toPlainString());
        }

    public Rexx OpMinus(Object set) {
        return new Rexx(toNumber().negate().toPlainString());
        }

    public Rexx OpPlus(Object set) {
        return new Rexx(toNumber().toPlainString());
        }

    public Rexx OpCc(Object set, Rexx other) {
        return new Rexx(value + other.value);
        }

    public Rexx OpCcblank(Object set, Rexx other) {
        return new Rexx(value + " " + other.value);
        }

    public Rexx length() {
        return new Rexx(value.length());
        }

    /** From position n to the end. */
    public Rexx substr(Rexx n) {
        return substr(n, new Rexx(Math.max(value.length() - n.toint() + 1, 0)));
        }

    /** len characters from position n, padded with blanks past the end. */
    public Rexx substr(Rexx n, Rexx len) {
        StringBuilder sb = new StringBuilder();
        for (int i = n.toint() - 1, end = i + len.toint(); i < end; i++) {
            sb.append(i < value.length() ? value.charAt(i) : ' ');
            }
        return new Rexx(sb.toString());
        }

    public Rexx left(Rexx len) {
        return substr(new Rexx(1), len);
        }

    public Rexx delstr(Rexx n, Rexx len) {
        int start = Math.min(n.toint() - 1, value.length());
        int end = Math.min(start + len.toint(), value.length());
        return new Rexx(value.substring(0, start) + value.substring(end));
        }

    /** "1" when info is a leading part of this string, else "0". */
    public Rexx abbrev(Rexx info) {
        return new Rexx(value.startsWith(info.value));
        }

    /** Position of needle from the start, or 0 when absent. */
    public Rexx pos(Rexx needle) {
        return pos(needle, new Rexx(1));
        }

    public Rexx pos(Rexx needle, Rexx start) {
        return new Rexx(value.indexOf(needle.value, start.toint() - 1) + 1);
        }

    /** Each character found in tablei becomes the one at the same place in tableo. */
    public Rexx translate(Rexx tableo, Rexx tablei) {
        StringBuilder sb = new StringBuilder(value);
        for (int i = 0; i < sb.length(); i++) {
            int k = tablei.value.indexOf(sb.charAt(i));
            if (k >= 0) sb.setCharAt(i, k < tableo.value.length() ? tableo.value.charAt(k) : ' ');
            }
        return new Rexx(sb.toString());
        }

    public Rexx changestr(Rexx needle, Rexx replacement) {
        return new Rexx(value.replace(needle.value, replacement.value));
        }

    public int toint() {
        return toNumber().intValueExact();
        }

    public boolean toboolean() {
        BigDecimal n = toNumber();
        if (n.compareTo(BigDecimal.ONE) == 0) return true;
        if (n.signum() == 0) return false;
        throw new NumberFormatException("Not 0 or 1: " + value);
        }
    }
