/*
 * Shows simple message dialogs on Android and routes their construction to the UI thread, and also
 * offers helpers for browsing, sharing, the clipboard and screen sizing. Each dialog method wraps
 * the dialog's construction in a ContextRunnable and passes it to runInEventThread. For an
 * Activity, that runs through runOnUiThread. For a PodcatcherService, it is handed to the
 * service's pending queue. Button handlers dismiss their dialog before running the caller's
 * action. doModalYesNo blocks its caller on a shared monitor until one of the dialog's buttons
 * records an answer.
 */
package net.belrazo.xui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.LinearLayout;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.AndroidScreen;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtDialog;
import net.belrazo.podtrapper.ui.widgets.PtListField;
import net.belrazo.podtrapper.ui.widgets.PtTextField;

public class XScreenManager {

	public static final int DIALOG_CANCEL = -1;
	/**
	 * Holder written by the button runnables and read by the waiting thread, always under the same
	 * monitor; isSet separates "no answer yet" from a recorded false answer.
	 */
	private static class MutableBoolean {
		public boolean boolVal;
		public boolean isSet;
		public void setVal(boolean val) {
			isSet = true;
			boolVal = val;
		}
	}
	
	// Blocks the calling thread until the user answers the dialog.
	public static boolean doModalYesNo(Context context, final String string, final boolean def, final String yes, final String no) {
		final Object mutex=new Object();
		final MutableBoolean myBool = new MutableBoolean();
		Runnable r = new Runnable() {
			public void run() {
				synchronized(mutex) {
					myBool.setVal(true);
					mutex.notify();
				};
			}
			
		};
		Runnable noRunnable = new Runnable() {
			public void run() {
				synchronized(mutex) {
					myBool.setVal(false);
					mutex.notify();
				}
			}
		};
		// The dialog is requested while the lock is held, so a button runnable blocks on the
		// monitor until wait releases it, and its notify cannot be lost before this thread starts
		// waiting.
		synchronized (mutex) {
			askYesNo(context, string, def, yes, no, r, noRunnable);
			if (!myBool.isSet) {
				try {
					// The loop rechecks isSet after each wake-up, so a wake-up without a recorded
					// answer goes back to waiting.
					while (!myBool.isSet) {
						mutex.wait();
					}
				} catch (Exception ex) { }
			}
		}
		// If the wait ends through the catch with no answer recorded, isSet is still false and the
		// result is false.
		return myBool.isSet && myBool.boolVal;
		
	}
	
	public static boolean doModalYesNo(Context context, final String string, final boolean def) {
		return doModalYesNo(context, string, def, "Yes", "No");
	}
	
	/**
	 * Delete dismisses the dialog and then runs deleteAction if it is non-null; Cancel only
	 * dismisses. The call returns once the dialog is queued, not when it is answered.
	 */
	public static void askDelete(Context inContext, final String content, final boolean def, final Runnable deleteAction) {
		ContextRunnable r = new ContextRunnable() {
			public void run(Context context) {
				final PtDialog d = new PtDialog(context) {
					
				};
				
				d.add(new PtTextField(context, content));
				d.add(new PtButton(context, "Delete") {

					@Override
					protected void onClick(PtButton button) {
						d.dismiss();
					    if (deleteAction != null) {
					    	deleteAction.run();
						}						
					}					
				});
				d.add(new PtButton(context, "Cancel") {

					@Override
					protected void onClick(PtButton button) {
						d.dismiss();									
					}					
				});
				d.show();
			}
		};
		runInEventThread(inContext, r);
	}
	
    public static void askDelete(Context context, final boolean def, final Runnable deleteAction) {
    	askDelete(context, "Delete this item?", def, deleteAction);
    }
    
	public static void askYesNo(Context context, final String content, final boolean def, final Runnable yes, final Runnable no) {
		askYesNo(context, content, def, "Yes", "No", yes, no);
	}
	
    /**
     * Returns as soon as the dialog is dispatched; a null yes or no runnable makes that button
     * just dismiss.
     */
    public static void askYesNo(Context inContext, final String content, final boolean def, final String yesLabel, final String noLabel, final Runnable yes, final Runnable no) {
    	ContextRunnable r = new ContextRunnable() {
			public void run(Context context) {
				final PtDialog d = new PtDialog(context) {
					
				};
				
				d.add(new PtTextField(context, content));
				d.add(new PtButton(context, yesLabel) {

					@Override
					protected void onClick(PtButton button) {
						d.dismiss();
					    if (yes != null) {
					    	yes.run();
						}						
					}					
				});
				d.add(new PtButton(context, noLabel) {

					@Override
					protected void onClick(PtButton button) {
						d.dismiss();
					    if (no != null) {
					    	no.run();
						}						
					}					
				});
				d.show();
			}
		};
		runInEventThread(inContext, r);
    }
    
	public static void askYesNo(Context context, final String content, final boolean def, final Runnable yes) {
		askYesNo(context, content, def, yes, null);
	}
	
	/**
	 * Does not block despite its name; afterAction is run without a null check when Ok is pressed,
	 * so it must be non-null.
	 */
	public static void doModalGlobalAlert(Context inContext, final String string, final Runnable afterAction) {
		ContextRunnable r = new ContextRunnable() {
			public void run(Context context) {
				final PtDialog d = new PtDialog(context) {
					
				};
				
				d.add(new PtTextField(context, string));
				d.add(new PtButton(context, "Ok") {

					@Override
					protected void onClick(PtButton button) {
						d.dismiss();
						afterAction.run();
					}					
				});
				
				d.show();
			}
		};
		runInEventThread(inContext, r);
	}
	
	public static void doModalAlert(Context context, String string, final Runnable afterAction) {
		doModalGlobalAlert(context, string, afterAction);
	}
	
	public interface DlgChoiceHandler {
		public void handleChoice(Object label, int value);
		
	}

	/**
	 * Shows the label's toString text, or null text for a null label, and on click reports the
	 * original label object together with its paired value.
	 */
	static class ChoiceButton extends PtButton {

		private Object label;
		private int value;
		private DlgChoiceHandler handler;
		private PtDialog d;

		public ChoiceButton(Context context, Object label, int value, DlgChoiceHandler handler, PtDialog d) {
			super(context, label == null ? null : label.toString());
			this.label = label;
			this.value = value;
			this.handler = handler;
			this.d = d;
		}

		@Override
		protected void onClick(PtButton button) {
			d.dismiss();
			handler.handleChoice(label,value);
			
		}
		
	}
	
	/**
	 * Adds one button per entry of values, so labels must have at least that many entries; for
	 * example labels {"A","B"} with values {3,7}, tapping B calls handleChoice("B", 7).
	 */
	public static void askChoices(Context inContext, final String msg, final Object[] labels, final int[] inValues, int def, final DlgChoiceHandler handler) {
		ContextRunnable r = new ContextRunnable() {
			public void run(Context context) {
				int [] values = inValues;
				// With no values given, every choice reports 0, so the handler must tell choices
				// apart by label.
				if (values==null) {
				    values = new int[labels.length];
				    for(int idx=0; idx < labels.length; idx++) {
				    	values[idx]=0;
				    }
				}
				final PtDialog d = new PtDialog(context) {
					
				};
				d.add(new PtTextField(context, msg));
				for(int idx=0; idx < values.length; idx++) {
					d.add(new ChoiceButton(context, labels[idx], values[idx], handler, d));
				} 
				d.show();
			}
		};
		runInEventThread(inContext, r);
	}
	
	public static void doGlobalAlert(Context context, String msg, int icon) {
		doGlobalAlert(context, msg);
	}

	/**
	 * Blocks until answered; any false result, from Exit or from no recorded answer, stops the
	 * service and ends the process.
	 */
	public static void doModalGlobalDoOrExit(Context context, PodcatcherService service, String msg, String doMsg) {
		boolean value = doModalYesNo(context, msg, true, doMsg, "Exit");
		if (!value) {
			exit(service);
		}
	}
	
	public static void exit(PodcatcherService service) {
		service.stopSelf();
		// Ends the whole VM right after asking the service to stop.
		System.exit(0);
	}

	public static void doGlobalAlert(Context context, final String msg, Throwable e) {
		// Appends directly to msg, so the caller supplies any separator, e.g. "Failed: " with an
		// IOException whose message is "timeout" shows "Failed: java.io.IOException/timeout".
		doGlobalAlert(context, msg + e.getClass().getName() + "/" + e.getMessage());
	}

	/**
	 * The dialog appears asynchronously, while the stderr line is written at once.
	 */
	public static void doError(Context context, String err) {
	    doAlert(context,err);
	    System.err.println(err);
		
	}
	
	public static void doAlert(Context context, String message) {
		doGlobalAlert(context, message);
	}

	public static void doGlobalAlert(Context inContext, final String message) {
		ContextRunnable r = new ContextRunnable() {
			public void run(Context context) {
				final PtDialog d = new PtDialog(context) {
					
				};
				
				d.add(new PtTextField(context, message));
				d.add(new PtButton(context, "Ok") {

					@Override
					protected void onClick(PtButton button) {
						d.dismiss();
					}					
				});
				
				d.show();
			}
		};
		runInEventThread(inContext, r);
	}

	/**
	 * A non-Activity context is wrapped so that, when the service later runs it, the supplied
	 * context is cast to Activity and the runnable is posted there.
	 */
	public static void runInEventThread(Context context, final Runnable r) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
		    activity.runOnUiThread(r);
		} else {
			ContextRunnable cr = new ContextRunnable() {
				public void run(Context context) {
					Activity activity = (Activity) context;
				    activity.runOnUiThread(r);
				}
			};
			runInEventThread(context, cr);
		}
		
	}
	
	/**
	 * runOnUiThread runs at once when already on the UI thread and otherwise posts. A
	 * PodcatcherService queues the runnable, and any other context type leaves it unrun.
	 */
	public static void runInEventThread(Context inContext, final ContextRunnable r) {
		if (inContext instanceof Activity) {
			Activity activity = (Activity) inContext;
		    activity.runOnUiThread(r.getRunnable(inContext));
		} else if (inContext instanceof PodcatcherService) {
			PodcatcherService ps = (PodcatcherService) inContext;
			ps.addPendingRunnable(r);
		}
		
	}
	
	/**
	 * Opens the URL with an explicit MIME type; startActivity throws ActivityNotFoundException if
	 * no installed app handles the pair.
	 */
	public static void doBrowser(Context context, String url, String contentType) {
		Intent i = new Intent();  
        i.setAction(Intent.ACTION_VIEW);  
        i.setDataAndType(Uri.parse(url), contentType);  
        context.startActivity(i);  
		
	}
	
    public static void doBrowser(Context context, String url) {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                                   Uri.parse(url));
    	context.startActivity(browserIntent);
	}

	public static void requestForeground() {
    }

    /**
     * Reports foreground whenever any AndroidScreen is active; the two request methods beside it
     * do nothing.
     */
    public static boolean isForeground() {
    	return AndroidScreen.isAnyScreenActive();
    }

    public static boolean requestBackground() {
    	return false;
    }

	/**
	 * Caps cons by the measure-spec size for EXACTLY and AT_MOST modes when that size is positive:
	 * AT_MOST 300 with cons 480 gives 300, while UNSPECIFIED leaves 480.
	 */
	public static int getConstraints(int widthMeasureSpec, int cons) {
		int mode = View.MeasureSpec.getMode(widthMeasureSpec);
		if (mode != View.MeasureSpec.UNSPECIFIED) {
		    int size = View.MeasureSpec.getSize(widthMeasureSpec);
		    if (size > 0) {
		    	cons = Math.min(cons, size);
		    }
		}
		return cons;
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		// The context must be an Activity because of the cast.
		return ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
		int height = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
		Rect r = new Rect();
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		// Subtracts the visible frame's top offset, e.g. a 1920 display height with r.top 63 gives
		// 1857.
		return height - r.top;
	}

	public static void setFillParentLayoutParams(PtListField list) {
		// Replaces any existing layout params so the list fills its parent in both dimensions.
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));		
	}

	/**
	 * The caller returns before dispatch happens on a new thread, so two such calls may reach the
	 * UI thread in either order.
	 */
	public static void runLaterInEventThread(final Context c, final Runnable r) {
		new Thread() {
			public void run() {
				XScreenManager.runInEventThread(c,r);
			}
		}.start();
	}
	
	public static void runLaterInEventThread(final Context c, final ContextRunnable r) {
		new Thread() {
			public void run() {
				XScreenManager.runInEventThread(c,r);
			}
		}.start();
	}

	public static void share(Context context, String text) {
	    Intent intent=new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, text);
	    // Wraps the ACTION_SEND intent in a chooser so the user picks the target app each time.
	    context.startActivity(Intent.createChooser(intent, "Share..."));
	}

	public static String getClipboard(Context context) {
		String s = null;
		try {
			// Any failure, such as getText returning null for an empty clipboard, is swallowed and
			// null is returned.
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			s = cm.getText().toString();
		} catch (Exception ex) {
		}

		return s;
	}
	
}
