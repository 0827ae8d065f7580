// Stand-in: the billing library's empty immutable list.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class ImmutableLists {
    public static final List<Object> EMPTY = Collections.emptyList();
}
