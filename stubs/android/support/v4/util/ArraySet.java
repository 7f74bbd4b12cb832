// Stand-in for the support library's ArraySet, which no registry here serves:
// a set of the JDK does the work.
package android.support.v4.util;

import java.util.HashSet;

/**
 * A HashSet here; the support library's ArraySet is no HashSet.
 */
public class ArraySet<E> extends HashSet<E>
{
}
