package net.rim.device.api.ui;

/*
 * Represents a set of four edges.
 */
public class XYEdges {
    /** Top edge */
    public int top;

    /** Right edge */
    public int right;

    /** Bottom edge */
    public int bottom;

    /** Left edge */
    public int left;

    /**
     * Creates a new Edges object that has all edges set to zero
     */
    public XYEdges() {}

    /**
     * Creates a new Edges object with the given edges.
     * 
     * @param top
     * @param right
     * @param bottom
     * @param left
     */
    public XYEdges(final int top, final int right, final int bottom, final int left) {
        // Edges are given clockwise starting from the top: top, right, bottom, left.
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    /**
     * @return <code>true</code> if all the edges are zero
     */
    public boolean isEmpty() {
        // Negative edges count as non-empty. Only all four being exactly zero returns true.
        return ((top == 0) && (right == 0) && (bottom == 0) && (left == 0));
    }

    /**
     * Sets the edges to the given values.
     * 
     * @param top
     * @param right
     * @param bottom
     * @param left
     */
    public void set(final int top, final int right, final int bottom, final int left) {
        // The same clockwise order as the constructor.
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }
}
