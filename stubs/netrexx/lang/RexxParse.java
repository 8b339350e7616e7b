/*
 * Stand-in for the NetRexx runtime's parse instruction, written for this project. It reads a
 * compiled parse template: a sequence of items ended by 0. A pattern item is 2 n c1..cn (that
 * literal), 6 k (the value of vars[k]) or 1 (the end of the string). A pattern may be followed by
 * 10 m t1..tm, the targets vars[t] that receive the text from the end of the previous match up to
 * where this pattern matches. A pattern is searched from the end of the previous match; when it is
 * not found, it matches at the end of the string. Text after the last pattern is dropped.
 */
package netrexx.lang;

public class RexxParse {
    public static void parse(Rexx string, char[] template, Rexx[] vars) {
        String s = Rexx.toString(string);
        int done = 0;
        int i = 0;
        while (template[i] != 0) {
            String pattern = null;
            if (template[i] == 2) {
                pattern = new String(template, i + 2, template[i + 1]);
                i += 2 + template[i + 1];
                }
            else if (template[i] == 6) {
                pattern = Rexx.toString(vars[template[i + 1]]);
                i += 2;
                }
            else i++;
            int start = pattern == null ? -1 : s.indexOf(pattern, done);
            int end = start < 0 ? s.length() : start + pattern.length();
            if (start < 0) start = s.length();
            if (template[i] == 10) {
                for (int t = 0; t < template[i + 1]; t++) {
                    vars[template[i + 2 + t]] = Rexx.toRexx(s.substring(done, start));
                    }
                i += 2 + template[i + 1];
                }
            done = end;
            }
        }
    }
