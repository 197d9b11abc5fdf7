/*
 * Tests both CollectionToArray.toArray forms against collections whose size() can disagree with
 * their iterator, showing the results follow what the iterator yields and not the claimed size.
 */
package b.d.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;

public class ToArrayTest {

    /** A collection whose size() says one thing while its iterator yields the items. */
    private static AbstractCollection<Object> changing(int claimedSize, Object... items) {
        return new AbstractCollection<Object>() {
            @Override public Iterator<Object> iterator() {
                return Arrays.asList(items).iterator();
            }

            @Override public int size() {
                return claimedSize;
            }
        };
    }

    @Test
    public void copiesIntoANewArrayOfWhatTheIteratorYields() {
        // assertSame shows that an empty collection gives back the same array on each call rather
        // than a new one.
        assertSame(CollectionToArray.toArray(Collections.emptyList()), CollectionToArray.toArray(Collections.emptyList()));
        assertArrayEquals(new Object[] {"a", "b"}, CollectionToArray.toArray(Arrays.asList("a", "b")));
        // Claiming 2 while yielding 7 items forces the result to grow; claiming 5 for 2 items
        // forces it to be trimmed, and claiming 3 for none gives length 0.
        assertArrayEquals(new Object[] {1, 2, 3, 4, 5, 6, 7}, CollectionToArray.toArray(changing(2, 1, 2, 3, 4, 5, 6, 7)));
        assertArrayEquals(new Object[] {1, 2}, CollectionToArray.toArray(changing(5, 1, 2)));
        assertEquals(0, CollectionToArray.toArray(changing(3)).length);
    }

    @Test
    public void fillsTheCallersArrayWhenBigEnoughElseOneOfItsType() {
        List<String> items = Arrays.asList("a", "b");
        String[] big = {"x", "x", "x", "x"};
        assertSame(big, CollectionToArray.toArray(items, big));
        // A big enough array is filled from index 0 and returned itself; the slot right after the
        // last item becomes null and later slots keep their old contents.
        assertArrayEquals(new String[] {"a", "b", null, "x"}, big);

        Object[] small = CollectionToArray.toArray(items, new String[1]);
        assertEquals(String[].class, small.getClass());
        assertArrayEquals(new String[] {"a", "b"}, small);

        // With a claimed size of 1 the one-slot array looks big enough, but three items come back
        // in a new String[]; too few items give a right-sized array, not the caller's.
        String[] grown = (String[]) CollectionToArray.toArray(changing(1, "a", "b", "c"), new String[1]);
        assertArrayEquals(new String[] {"a", "b", "c"}, grown);
        assertArrayEquals(new String[] {"a"}, CollectionToArray.toArray(changing(3, "a"), new String[2]));
        String[] forEmpty = {"x", "x"};
        CollectionToArray.toArray(Collections.emptyList(), forEmpty);
        assertArrayEquals(new String[] {null, "x"}, forEmpty);
    }

    @Test(expected = NullPointerException.class)
    public void refusesANullArray() {
        CollectionToArray.toArray(Arrays.asList("a"), null);
    }
}
