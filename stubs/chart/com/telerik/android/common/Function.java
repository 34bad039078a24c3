/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.android.common;

public interface Function<T, R> {
    R apply(T argument);
}
