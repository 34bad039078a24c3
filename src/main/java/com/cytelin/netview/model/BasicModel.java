/*
 * Abstract base type that requires its subclasses to implement Parcelable.
 */
package com.cytelin.netview.model;

import android.os.Parcelable;

public abstract class BasicModel implements Parcelable {
}
