/*
 * Checks, under Robolectric, that Md.render strips markdown syntax from the text and lays matching
 * spans over what remains. One test covers inline markup and the other covers line-level blocks.
 * Each span check goes through under, which collects the sorted text covered by spans of one type
 * that pass a filter, so the order of spans does not matter.
 */
package app.soltenia;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdTest {
    /** The text under each span of the type that passes the check, sorted. */
    static <T> List<String> under(Spanned s, Class<T> type, Predicate<T> which) {
        List<String> out = new ArrayList<>();
        // Only spans that pass the check add their covered text, so an empty list means no
        // matching span at all. The sort lets the result be compared with a fixed List.of whatever
        // order getSpans returns.
        for (T o : s.getSpans(0, s.length(), type)) if (which.test(o)) out.add(s.subSequence(s.getSpanStart(o), s.getSpanEnd(o)).toString());
        Collections.sort(out);
        return out;
    }

    @Test public void inlineMarkupBecomesStyledText() {
        // The inner **d** of the code span stays literal, because text between backticks is not
        // parsed further. Both the plain-text assert and the monospace span check this.
        Spanned s = (Spanned) Md.render("**a** [b](http://x) *i* ~~s~~ `c**d**`", 0, 0, 1f);
        assertEquals("a b i s c**d**", s.toString());
        assertEquals(List.of("a"), under(s, StyleSpan.class, x -> x.getStyle() == Typeface.BOLD));
        assertEquals(List.of("i"), under(s, StyleSpan.class, x -> x.getStyle() == Typeface.ITALIC));
        assertEquals(List.of("s"), under(s, StrikethroughSpan.class, x -> true));
        assertEquals(List.of("b"), under(s, URLSpan.class, x -> x.getURL().equals("http://x")));
        assertEquals(List.of("c**d**"), under(s, TypefaceSpan.class, x -> "monospace".equals(x.getFamily())));
        // A null source renders to empty text rather than throwing.
        assertEquals("", Md.render(null, 0, 0, 1f).toString());
    }

    @Test public void linesBecomeHeadingsQuotesListsRulesAndCode() {
        // Each source line maps to one output line. The heading and quote markers are dropped, the
        // indented "- item" gains a bullet, --- becomes a rule of eight box characters, and the
        // fence lines vanish while the code inside keeps its asterisks.
        Spanned s = (Spanned) Md.render("## H\n> q\n  - item\n---\n```\n**x**\n```\nend", 7, 0, 1f);
        assertEquals("H\nq\n• item\n────────\n**x**\nend", s.toString());
        assertEquals(List.of("H"), under(s, RelativeSizeSpan.class, x -> x.getSizeChange() == 1.20f));
        assertEquals(List.of("H"), under(s, StyleSpan.class, x -> x.getStyle() == Typeface.BOLD));
        assertEquals(List.of("q"), under(s, QuoteSpan.class, x -> true));
        // The bullet is inside the span, and the first-line leading margin must be exactly 20.
        assertEquals(List.of("• item"), under(s, LeadingMarginSpan.Standard.class, x -> x.getLeadingMargin(true) == 20));
        // The rule is told apart by its fixed opaque foreground colour.
        assertEquals(List.of("────────"), under(s, ForegroundColorSpan.class, x -> x.getForegroundColor() == 0xFF4A4D57));
        assertEquals(List.of("**x**"), under(s, TypefaceSpan.class, x -> "monospace".equals(x.getFamily())));
    }
}
