/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.android.common;

import java.util.ArrayList;

public class ObservableCollection<E> extends ArrayList<E> {
}
