/*
 * Turns backend text into a SpannableStringBuilder for a TextView by running MdParse and mapping
 * each parsed span kind onto Android styling spans. Each span's range is clamped to the parsed
 * text first. The number stored in kind picks the styling, and kinds with no case are ignored.
 * Code blocks become tappable copy targets only when a CopySink is given. Link spans get a URLSpan
 * only when the parser supplied a target, which LinkTouch can then click or long-press to copy.
 */
package app.soltenia;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import app.soltenia.core.MdParse;

/**
 * 把后端文本渲染成原生 Spannable（给 TextView 用）。
 *
 * 解析全在 {@link MdParse}——这里只把解析出的 Span 列表映射成 Android 视觉 span。
 */
public final class Md {
    /**
     * Exclusive at both ends, so text inserted at a span's edge does not take on its style.
     */
    private static final int FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    // 链接色：淡蓝
    private static final int LINK_COLOR = 0xFF9B8CFF;

    /** 点一次复制回调 */
    public interface CopySink { void copy(String text, String hint); }

    public static CharSequence render(String text, int quoteColor, int codeBg, float density) {
        return render(text, quoteColor, codeBg, density, null);
    }

    /**
     * sink may be null, as the four-argument overload passes; code blocks are then styled but not
     * clickable.
     */
    public static CharSequence render(String text, int quoteColor, int codeBg, float density,
                                      final CopySink sink) {
        MdParse.Result r = MdParse.parse(text);
        SpannableStringBuilder sb = new SpannableStringBuilder(r.text);
        for (MdParse.Span sp : r.spans) {
            // Clamps parser offsets to the text. For example, a span of 5..50 on 40 characters
            // becomes 5..40. A span starting at 45 becomes 40..40 and is skipped below.
            int s = Math.max(0, Math.min(sp.start, sb.length()));
            int e = Math.max(s, Math.min(sp.end, sb.length()));
            if (e <= s) continue;
            switch (sp.kind) {
                case 1: // 粗体
                    sb.setSpan(new StyleSpan(Typeface.BOLD), s, e, FLAG); break;
                case 2: // 斜体
                    sb.setSpan(new StyleSpan(Typeface.ITALIC), s, e, FLAG); break;
                case 3: // 删除线
                    sb.setSpan(new StrikethroughSpan(), s, e, FLAG); break;
                case 4: // 行内代码
                    sb.setSpan(new TypefaceSpan("monospace"), s, e, FLAG);
                    sb.setSpan(new BackgroundColorSpan(codeBg), s, e, FLAG);
                    sb.setSpan(new RelativeSizeSpan(0.94f), s, e, FLAG);
                    break;
                case 5: { // 代码块
                    sb.setSpan(new TypefaceSpan("monospace"), s, e, FLAG);
                    sb.setSpan(new BackgroundColorSpan(codeBg), s, e, FLAG);
                    sb.setSpan(new RelativeSizeSpan(0.90f), s, e, FLAG);
                    sb.setSpan(new LeadingMarginSpan.Standard((int) (4 * density)), s, e, FLAG);
                    // 代码块可点击 → 复制全文
                    if (sink != null) {
                        // The copied text is the block's displayed text, taken before any further
                        // spans are added.
                        final String code = sb.subSequence(s, e).toString();
                        sb.setSpan(new ClickableSpan() {
                            @Override public void onClick(View widget) {
                                sink.copy(code, "代码已复制");
                            }
                        }, s, e, FLAG);
                    }
                    break;
                }
                case 6: { // 标题
                    // Level 0 or 1 gives 1.34, level 2 gives 1.20, and level 3 or deeper gives
                    // 1.10.
                    float scale = sp.level <= 1 ? 1.34f : sp.level == 2 ? 1.20f : 1.10f;
                    sb.setSpan(new RelativeSizeSpan(scale), s, e, FLAG);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), s, e, FLAG);
                    break;
                }
                case 7: // 引用
                    sb.setSpan(new QuoteSpan(), s, e, FLAG);
                    // 引用：竖线 + 次色 + 斜体
                    sb.setSpan(new ForegroundColorSpan(quoteColor), s, e, FLAG);
                    sb.setSpan(new StyleSpan(Typeface.ITALIC), s, e, FLAG);
                    break;
                case 8: { // 列表项
                    // Indentation grows with nesting level. At density 3.0, level 2 gives 24 + 2 ×
                    // 36 = 96 px, used for both the first and the following lines.
                    int indent = (int) (8 * density) + sp.level * (int)(12 * density);
                    sb.setSpan(new LeadingMarginSpan.Standard(indent, indent), s, e, FLAG);
                    break;
                }
                case 9:
                    // 暗色文字（分割线）
                    sb.setSpan(new ForegroundColorSpan(0xFF4A4D57), s, e, FLAG);
                    break;
                case 10:
                    // 链接：URLSpan 的点击交给 LinkTouch 处理，另加颜色与下划线便于辨识
                    if (sp.extra != null && !sp.extra.isEmpty()) {
                        sb.setSpan(new URLSpan(sp.extra), s, e, FLAG);
                    }
                    sb.setSpan(new ForegroundColorSpan(LINK_COLOR), s, e, FLAG);
                    sb.setSpan(new UnderlineSpan(), s, e, FLAG);
                    break;
            }
        }
        return sb;
    }
}
