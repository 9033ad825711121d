package cn.bralefen.app.messagelist;

import java.util.Comparator;

/**
 * Reverses the result of comparing a and b using a provided comparator.
 *
 * @param <T> the type of object to be compared
 */
public class ReverseComparator<T> implements Comparator<T> {

    /**
     * The delegate Comparator.
     */
    private Comparator<T> mDelegate;

    /**
     * Default constructor. Delegates comparison to <code>c</code>.
     * @param c non-{@code null} comparator to which to delegate the reversed comparison
     */
    public ReverseComparator(final Comparator<T> c) {
        mDelegate = c;
    }

    @Override
    public int compare(final T object1, final T object2) {
        // Swapping the arguments reverses the order without negating the result, which would
        // overflow for Integer.MIN_VALUE.
        return mDelegate.compare(object2, object1);
    }
}
