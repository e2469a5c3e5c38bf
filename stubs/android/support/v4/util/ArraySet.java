// Stand-in for the Android Support Library class android.support.v4.util.ArraySet: a set with the
// java.util.Set members this project calls.
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
