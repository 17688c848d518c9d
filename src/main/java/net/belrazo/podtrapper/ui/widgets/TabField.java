/*
 * Small-style button acting as a tab. It carries an integer id, marks the active state by tinting
 * its background with a multiply color filter, and relays click and long-click to a
 * TabClickListener together with the tab itself.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.Button;

public class TabField extends Button implements FieldWrapper {
	private int tabId;
	private ColorFilter activeFilter = new PorterDuffColorFilter(-0x3400, PorterDuff.Mode.MULTIPLY);

	public interface TabClickListener {
		public void onClick(TabField tab);		
		public boolean onLongClick(TabField tab);		
	}
	
	public TabField(Context context, String content, int tabId) {
		this(context, content, false, tabId, null);
	}

	public TabField(Context context, String content, boolean active, int tabId) {
		this(context, content, active, tabId, null);
	}

	/**
	 * setActive runs after the super constructor, so the background set by the button style is
	 * already in place to tint.
	 */
	public TabField(Context context, String content, boolean active, int tabId, final TabClickListener listener) {
		super(context, null, android.R.attr.buttonStyleSmall);
		setActive(active);
		setText(content);
		this.tabId = tabId;
		setLongClickable(true);
		setClickListener(listener);
	}

	/**
	 * A null listener leaves any earlier listeners in place; a non-null one replaces both. The
	 * long-click result comes from the listener, and true consumes the press.
	 */
	public void setClickListener(final TabClickListener listener) {
		if (listener != null) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(TabField.this);
				}
			});
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return listener.onLongClick(TabField.this);
				}
			});
		}
	}

	@Override
	public View getRealField() {
		return this;
	}

	public int getTabId() {
		return tabId;
	}

	/**
	 * Inactive clears any filter, which also removes tints other than activeFilter.
	 */
	public void setActive(boolean active) {
		if (active) {
			getBackground().setColorFilter(activeFilter);
		} else {
			getBackground().clearColorFilter();
		}
	}
}
