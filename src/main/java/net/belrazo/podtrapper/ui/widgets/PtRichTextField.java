/*
 * Text view for styled text. The string constructor feeds the text as PLAIN into a
 * RichTextBuilder, which parses it with Html.fromHtml, so any markup inside the string is
 * interpreted rather than shown literally.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

public class PtRichTextField extends TextView implements FieldWrapper {
	@Override
	public View getRealField() {
		return this;
	}

	public PtRichTextField(Context context) {
		super(context);
	}

	public PtRichTextField(Context context, String text) {
		super(context);
        RichTextBuilder builder = new RichTextBuilder();
        builder.addText(text, RichTextBuilder.PLAIN);
        builder.fillRichTextField(this);
	}

	public void setText(Spanned fromHtml) {
		super.setText(fromHtml);
	}
}
