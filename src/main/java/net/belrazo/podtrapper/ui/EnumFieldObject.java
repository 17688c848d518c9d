package net.belrazo.podtrapper.ui;

/**
 * One choice of an EnumField: the label it shows and the int value it stands for.
 */
public class EnumFieldObject {

	public final String label;
	public final int value;

	public EnumFieldObject(String label, int value) {
		this.label = label;
		this.value = value;
	}

	/**
	 * The label, which is what the dropdown's adapter shows.
	 */
	public String toString() {
		return label;
	}
}
