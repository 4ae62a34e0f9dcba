/*
 * Markdown to display text plus spans, for Md to style. Block kinds come from whole lines (fenced
 * code 5, heading 6, quote 7, list item 8, rule 9); inline kinds from markers inside a line (bold 1,
 * italic 2, strikethrough 3, inline code 4, link 10). Markers are removed from the text; what an
 * unclosed marker starts stays as typed, and so does everything inside code.
 */
package app.soltenia.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MdParse {
    /**
     * A styled range of Result.text, with start inclusive and end exclusive. level holds the
     * heading depth or list nesting and extra the link target; both are unused for other kinds.
     */
    public static final class Span {
        public final int start, end, kind, level;
        public final String extra;
        Span(int start, int end, int kind, int level, String extra) {
            this.start = start; this.end = end; this.kind = kind; this.level = level; this.extra = extra;
        }
    }

    public static final class Result {
        public final String text;
        public final List<Span> spans;
        Result(String text, List<Span> spans) { this.text = text; this.spans = spans; }
    }

    /**
     * Needs one to six '#' followed by whitespace, so "#tag" stays plain text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern LIST = Pattern.compile("^(\\s*)([-*+]|\\d+\\.)\\s+(.*)$");
    /**
     * Matches three or more of the same -, * or _ with optional spaces, such as "- - -" or "***".
     * It is tested before LIST, so "- - -" becomes a rule, not a list item.
     */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    /**
     * Link text may not contain ']', and the target may contain neither ')' nor whitespace.
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]*)\\)");

    private MdParse() {}

    public static Result parse(String text) {
        StringBuilder out = new StringBuilder();
        List<Span> spans = new ArrayList<Span>();
        if (text == null || text.isEmpty()) return new Result("", spans);
        // Limit -1 keeps trailing empty lines, so "a\n" comes out as "a\n" rather than "a".
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i > 0) out.append('\n');
            if (line.trim().startsWith("```")) {
                StringBuilder code = new StringBuilder();
                int j = i + 1;
                // Gathers lines up to the closing fence; an unclosed fence takes everything to the
                // end. Text after ``` on the opening line is dropped.
                while (j < lines.length && !lines[j].trim().startsWith("```")) {
                    // Adds a newline before every inner line but the first, even when the block so
                    // far is empty. For example, "```", "a", "", "b", "```" gives "a\n\nb".
                    if (code.length() > 0 || j > i + 1) code.append('\n');
                    code.append(lines[j++]);
                }
                int s = out.length();
                out.append(code);
                spans.add(new Span(s, out.length(), 5, 0, null));
                // Jumps to the closing fence, which the loop's i++ then passes. If the fence is
                // unclosed, j equals lines.length and the loop ends.
                i = j;
                continue;
            }
            int s = out.length();
            Matcher m;
            if ((m = HEADING.matcher(line)).matches()) {
                inline(m.group(2), out, spans);
                // This span is added after the inline spans it contains; level is the number of
                // '#'.
                spans.add(new Span(s, out.length(), 6, m.group(1).length(), null));
            } else if (line.startsWith(">")) {
                // Drops the '>' and one following space; a second '>' stays as text.
                inline(line.substring(line.startsWith("> ") ? 2 : 1), out, spans);
                spans.add(new Span(s, out.length(), 7, 0, null));
            } else if (RULE.matcher(line).matches()) {
                out.append("────────");
                spans.add(new Span(s, out.length(), 9, 0, null));
            } else if ((m = LIST.matcher(line)).matches()) {
                String marker = m.group(2);
                out.append(Character.isDigit(marker.charAt(0)) ? marker + " " : "• ");
                inline(m.group(3), out, spans);
                // Nesting is the indent width / 2, with a tab counted as four spaces. "    - x"
                // and "\t- x" give 2, and " - x" gives 0.
                spans.add(new Span(s, out.length(), 8, m.group(1).replace("\t", "    ").length() / 2, null));
            } else {
                inline(line, out, spans);
            }
        }
        return new Result(out.toString(), spans);
    }

    /**
     * Scans left to right. Each branch either emits a marked run and jumps past its closing
     * marker, or copies one character as typed.
     */
    private static void inline(String s, StringBuilder out, List<Span> spans) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int close;
            // Needs at least one character between the backticks, so "``" stays literal; the
            // content is copied without further parsing.
            if (c == '`' && (close = s.indexOf('`', i + 1)) > i + 1) {
                int st = out.length();
                out.append(s, i + 1, close);
                spans.add(new Span(st, out.length(), 4, 0, null));
                i = close + 1;
            } else if (c == '[') {
                Matcher m = LINK.matcher(s);
                // The match must begin exactly at this '[', or the bracket stays plain text. Link
                // text is parsed again, so "[**b**](u)" gives bold inside a link.
                if (m.find(i) && m.start() == i) {
                    int st = out.length();
                    inline(m.group(1), out, spans);
                    spans.add(new Span(st, out.length(), 10, 0, m.group(2)));
                    i = m.end();
                } else {
                    out.append(c);
                    i++;
                }
            } else if (s.startsWith("**", i) && (close = s.indexOf("**", i + 2)) > i + 2) {
                // The closing "**" must leave at least one character inside; wrap returns its
                // index, and + 2 steps over it.
                i = wrap(s, i + 2, close, 1, out, spans) + 2;
            } else if (s.startsWith("~~", i) && (close = s.indexOf("~~", i + 2)) > i + 2) {
                i = wrap(s, i + 2, close, 3, out, spans) + 2;
            } else if ((c == '*' || c == '_') && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))
                    && (close = s.indexOf(c, i + 1)) > i + 1) {
                // A single * or _ opens only at the start or after a non-alphanumeric character,
                // so "a_b_c" stays plain; the closing marker has no such check.
                i = wrap(s, i + 1, close, 2, out, spans) + 1;
            } else {
                out.append(c);
                i++;
            }
        }
    }

    /**
     * Parses s[from, to) recursively so markers nest, and returns to so the caller can add the
     * closing marker's length.
     */
    private static int wrap(String s, int from, int to, int kind, StringBuilder out, List<Span> spans) {
        int st = out.length();
        inline(s.substring(from, to), out, spans);
        spans.add(new Span(st, out.length(), kind, 0, null));
        return to;
    }
}
