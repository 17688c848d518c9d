/*
 * Accumulates HTML fragments in a buffer and then renders them into a PtRichTextField. addText
 * wraps up to three strings in i, b and big tags chosen by the bit flags, and addNewline appends
 * line breaks. fillRichTextField parses the whole buffer with Html.fromHtml. Strings are appended
 * unescaped, so markup in them is kept as HTML. The buffer keeps growing until reset is called.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.text.Html;

import net.belrazo.util.SU;

public class RichTextBuilder {
    public static final int PLAIN = 0;
    public static final int ITALIC = 1;
    public static final int BOLD = 2;
    public static final int LARGER = 4;

    
    private StringBuffer buf = new StringBuffer();
    private static String NEWLINE = "<br/>\n"; 
    
    public RichTextBuilder() {
        reset();
    }
    
    public void reset(){
        buf.setLength(0);
    }
    
    public void addText(String s, int font) {
        addText(s,null,null,font);
    }

    public void addText(String s1, String s2, int font) {
        addText(s1,s2, null, font);
    }

    /**
     * Flags combine bitwise: ITALIC | BOLD = 3 yields <i><b>text</b></i>. Null strings are
     * skipped.
     */
    public void addText(String s1, String s2, String s3, int font) {
        if ((font & ITALIC) != 0) {
            buf.append("<i>");
        }
        if ((font & BOLD) != 0) {
            buf.append("<b>");
        }
        if ((font & LARGER) != 0){
            buf.append("<big>");
        }

        if (s1 != null) {
            buf.append(s1);
        }
        if (s2 != null) {
            buf.append(s2);
        }
        if (s3 != null) {
            buf.append(s3);
        }

        // Tags close in reverse order of opening so the nesting stays well formed.
        if ((font & LARGER) != 0){
            buf.append("</big>");
        }
        if ((font & BOLD) != 0) {
            buf.append("</b>");
        }
        if ((font & ITALIC) != 0) {
            buf.append("</i>");
        }
    }
    
    public void addNewline() {
        addNewline(1);
    }
    
    /**
     * A count of zero or less appends nothing. The breaks are built in a pooled buffer, which is
     * returned after its contents have been copied out by toString.
     */
    public void addNewline(int count) {
    	net.belrazo.util.StringBuilder buf = SU.getBuffer();
        for (; count > 0; --count) {
        	buf.append(NEWLINE);
        }
        addText(buf.toString(), PLAIN);
        SU.returnBuffer(buf);
    }
    
    /**
     * Does not clear the buffer, so calling it again renders everything added so far.
     */
    public void fillRichTextField(PtRichTextField f) {
        f.setText(Html.fromHtml(buf.toString())); 
    }
    
    
}
