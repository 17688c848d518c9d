/*
 * Gives a screen a vertical, scrollable list of fields. The content view is a scroller holding one
 * vertical manager, and the add, insert, remove and lookup methods all forward to that manager.
 * The manager exists only after getContentView has run, so the field methods depend on that call
 * coming first.
 */
package net.belrazo.podtrapper.screens;

import android.os.Bundle;

import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.podtrapper.ui.widgets.PtScroller;
import net.belrazo.podtrapper.ui.widgets.VerticalManager;

abstract public class LinearPtScreen extends StandardPtScreen {
	private VerticalManager content;
	private PtScroller scroller;
	
		
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
	}

	@Override
	protected FieldWrapper getContentView() {
		// Built once, and later calls return the same scroller, so fields already added stay in
		// place.
		if(scroller == null) {
			scroller = new PtScroller(this); 
			content = new VerticalManager(this);
			scroller.addField(content);
		}
		return scroller;
	}
	
	public void addField(FieldWrapper field) {
		content.add(field);
	}
	
	public void addField(FieldWrapper field, int index) {
		content.insert(field, index);
	}
	
	public void removeField(FieldWrapper field) {
		content.delete(field);
	}
	
	public void removeFields(int start, int count) {
		content.deleteRange(start, count);
	}
	
	public void removeFieldAt(int index) {
		content.deleteRange(index, 1);
	}

	public FieldWrapper getFieldAt(int index) {
		return content.getFieldAt(index);
	}
	
	public int getFieldCount() {
		return content.getFieldCount();
	}
	
	public FieldWrapper getFocusedField() {
		return (FieldWrapper) content.getFocusedChild();
	}
}
