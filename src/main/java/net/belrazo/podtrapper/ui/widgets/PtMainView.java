/*
 * Assembles a screen's standard vertical layout: a TitleField on top, an optional TabSet row, the
 * content view stretched over the leftover height, a list's empty view, and a FooterField status
 * line at the bottom. Children stack in the order they are added, so the constructor's order is
 * the on-screen order. The other methods forward to the title, tabs or footer, and getUsedHeight
 * reports the height taken by everything except the content.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import net.belrazo.podtrapper.screens.StandardPtScreen;
import net.belrazo.xui.BitmapWrapper;

public class PtMainView extends LinearLayout implements FieldWrapper {
	private StandardPtScreen context;
	private static final int titleId = 10234;
	private static final int footerId = 10235;
	private static LinearLayout.LayoutParams titleParams;
	private static LinearLayout.LayoutParams footerParams;
	private static LinearLayout.LayoutParams contentParams;
	protected TitleField titleField;
	private FooterField status;
	private TabSet tabs;
	private FieldWrapper contentField;
	
	public PtMainView(StandardPtScreen context, FieldWrapper contentField, TabSet tabs) {
		super(context);
		setOrientation(VERTICAL);
		this.context = context;
		// Layout params are static and built on first use, so every PtMainView shares them; the
		// tab row reuses titleParams for full width and wrapped height.
		if (titleParams == null)
			titleParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		titleField = new TitleField(context);
		titleField.setId(titleId);
		super.addView(titleField, titleParams);
		
		if (tabs != null) {
			super.addView(tabs.getRealField(), titleParams);
			this.tabs = tabs;
		}

		// Weight 1 with fill height gives the content all vertical space left after the title,
		// tabs and footer are measured.
		if (contentParams == null)
			contentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		this.contentField = contentField;
		super.addView(contentField.getRealField(), contentParams);
		// A list's empty view stands beside it and is shown in its place while it has no rows.
		if (contentField instanceof PtListField)
			super.addView(((PtListField) contentField).getEmptyView(), contentParams);

		if (footerParams == null)
			footerParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.status = new FooterField(context, "");
		super.addView(status.getRealField(), footerParams);
	}

	public void setStatus(String status) {
		this.status.setContent(status);
	}

	@Override
	public View getRealField() {
		return this;
	}

	public void updateTime()
	{
		titleField.updateTime();
	}

	public void setDownloaderIcon(BitmapWrapper bitmap) {
		titleField.setDownloaderIcon(bitmap);
	}

	public void setSpace(long used, long total)
	{
		titleField.setSpace(used, total);
	}
	
	/**
	 * tabs is set only when the constructor received a TabSet, so this call needs a view built
	 * with one.
	 */
	public void setActiveTab(int tabId) {
		tabs.setActiveTab(tabId);
	}
	public void setTitle(String title) {
		titleField.setTitle(title);
	}
	
	public void setVolume(int volume) {
		titleField.setVolume(volume);
	}

	/**
	 * Adds the title's preferred height, the footer's static preferred height, both paddings, half
	 * the content's fading edge when it is a ScrollView or ListView, and the tab row's current
	 * height and padding, which read 0 before its first layout. Example: title 37, footer 20, no
	 * padding, list fading edge 10 adds 5 and tabs 30 give 92.
	 */
	public int getUsedHeight() {
		int height = titleField.getPreferredHeight() + FooterField.staticGetPreferredHeight();
		height += titleField.getPaddingBottom() + titleField.getPaddingTop();
		height += status.getPaddingTop() + status.getPaddingBottom();
		if (contentField != null) {
			View contentView = contentField.getRealField();
			if (contentView instanceof ScrollView) {
				ScrollView scroll = (ScrollView) contentView;
				height += scroll.getVerticalFadingEdgeLength() >>> 1; // divide by two
			} else if (contentView instanceof ListView) {
				ListView list = (ListView) contentView;
				height += list.getVerticalFadingEdgeLength() >>> 1; // divide by two
			}
		}
		if (tabs != null) {
			height += tabs.getRealField().getHeight();
			height += tabs.getRealField().getPaddingTop() + tabs.getRealField().getPaddingBottom();
		}
		return height;
	}

}
