/*
 * In-memory log that records each message as a run of queue entries: the milliseconds since the
 * class loaded (as an Integer), the message parts, then a line feed. Each log overload also echoes
 * to the console when STDERR is set, remembers its parts as the last message and forwards them to
 * an optional listener, passing unused parts as null. toString, toStringBuffer and toWriter render
 * the queue, turning each Integer into whole seconds.
 */
package net.belrazo.podtrapper.test;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import net.belrazo.podtrapper.plat.concrete.ConcretePlatform;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.SU;
import net.belrazo.util.SynchronizedQueue;
import net.rim.device.api.system.DeviceInfo;

public class Log extends SynchronizedQueue {
	
	/**
	 * Set once when the class loads; every timestamp is measured from here.
	 */
	private static final long startTime = System.currentTimeMillis();
	/**
	 * True on the simulator, where messages are also echoed through ConcretePlatform.console.
	 */
	public static final boolean STDERR = DeviceInfo.isSimulator();
	private final static boolean IS_ANDROID = ConcretePlatform.isAndroid();
	
	/**
	 * Parts of the most recent message. Overloads with fewer parts set the rest to null, so
	 * getLastMessage never mixes in parts of an older message.
	 */
	String lastA = null;
	String lastB = null;
	String lastC = null;
	String lastD = null;
	String lastE = null;
	private String name;
	private LogListener listener;
	
	public void setLogListener(LogListener listener) {
		this.listener = listener;
	}
	
	public Log(String name, int size, LogListener listener) {
		this(name, size);
		setLogListener(listener);
	}
	
	public Log(String name, int size) {
		super(size);
		this.name = name;
	}
	
	/**
	 * The exception's text becomes the second part.
	 */
	public void log(String first, Exception e) {
		log(first, DeviceUtil.throwableToString(e));
	}
	
	public void log(String first, String second, String third, String fourth, String fifth) {
		// The Integer marks the start of an entry; toStringBuffer tells it apart from the string
		// parts by its type.
		push(new Integer((int)(System.currentTimeMillis() - startTime)));
		push(first);
		push(second);
		push(third);
		push(fourth);
		push(fifth);
		push(SU.LF);
		
		if (STDERR) {
			ConcretePlatform.console(name, first, second, third, fourth, fifth);
		}

		lastA = first;
		lastB = second;
		lastC = third;
		lastD = fourth;
		lastE = fifth;
		
		// Called after lastA to lastE are updated, directly on the caller's thread.
		if (listener != null) {
			listener.log(name, lastA, lastB, lastC, lastD, lastE);
		}
	}
	
	public void log(String first, String second, String third, String fourth) {
		push(new Integer((int) (System.currentTimeMillis() - startTime)));
		push(first);
		push(second);
		push(third);
		push(fourth);
		push(SU.LF);
		
		if (STDERR) {
			ConcretePlatform.console(name, first, second, third, fourth);
		}
		
		lastA = first;
		lastB = second;
		lastC = third;
		lastD = fourth;
		lastE = null;
		
		if (listener != null) {
			listener.log(name, lastA, lastB, lastC, lastD, lastE);
		}
	}
	
	public void log(String first, String second, String third) {
		push(new Integer((int) (System.currentTimeMillis() - startTime)));
		push(first);
		push(second);
		push(third);
		push(SU.LF);
		
		if (STDERR) {
			ConcretePlatform.console(name, first, second, third);
		}

		lastA = first;
		lastB = second;
		lastC = third;
		lastD = null;
		lastE = null;
		
		if (listener != null) {
			listener.log(name, lastA, lastB, lastC, lastD, lastE);
		}
	}
	
	public void log(String first, String second) {
		push(new Integer((int) (System.currentTimeMillis() - startTime)));
		push(first);
		push(second);
		push(SU.LF);
		
		if (STDERR) {
			ConcretePlatform.console(name, first, second);
		}
		
		lastA = first;
		lastB = second;
		lastC = null;
		lastD = null;
		lastE = null;
		
		if (listener != null) {
			listener.log(name, lastA, lastB, lastC, lastD, lastE);
		}
	}
	
	public void log(String message) {
		push(new Integer((int) (System.currentTimeMillis() - startTime)));
		push(message);
		push(SU.LF);
		
		if (STDERR) {
			ConcretePlatform.console(name, message);
		}
		
		lastA = message;
		lastB = null;
		lastC = null;
		lastD = null;
		lastE = null;
		
		if (listener != null) {
			listener.log(name, lastA, lastB, lastC, lastD, lastE);
		}
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer();
		toStringBuffer(b);
		return b.toString();
	}
	
	/**
	 * Integers are shown as seconds using integer division, so 12345 ms prints as "12: ". Every
	 * other element, including the line feed, is appended via String.valueOf.
	 */
	public void toStringBuffer(StringBuffer b) {
		Vector v = getAllAsync();
		int size = v.size();
		for (int i = 0; i < size; i++) {
			Object el = v.elementAt(i);
			if (el instanceof Integer) {
				b.append(((Integer) el).intValue() / 1000);
				b.append(": ");
			} else {
				b.append(String.valueOf(el));
			}
		}
	}
	
	public void toWriter(Writer w) throws IOException {
		// The whole log is built in memory first, then written in one call; 10000 is only the
		// starting capacity.
		StringBuffer b = new StringBuffer(10000);
		toStringBuffer(b);
		w.write(b.toString());
	}
	
	/**
	 * Concatenates the non-null parts with no separator; gives an empty string when nothing has
	 * been logged yet.
	 */
	public String getLastMessage() {
		net.belrazo.util.StringBuilder b = SU.getBuffer();
		if (lastA != null) b.append(lastA);
		if (lastB != null) b.append(lastB);
		if (lastC != null) b.append(lastC);
		if (lastD != null) b.append(lastD);
		if (lastE != null) b.append(lastE);
		String rval = b.toString();
		SU.returnBuffer(b);
		return rval;
	}

	/**
	 * Logs the throwable's text as a single-part message.
	 */
	public void log(Throwable e) {
		log(DeviceUtil.throwableToString(e));
	}
	
	/**
	 * Receives the log's name and the five parts, with unused ones null.
	 */
	public interface LogListener {
		public void log(String name, String first, String second, String third, String fourth, String fifth);
	}
}
