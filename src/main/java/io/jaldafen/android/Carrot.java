/*
 * SdkCore subclass that outside code can't construct, since its only constructor is private, plus
 * a nested Callback adding nothing.
 */
package io.jaldafen.android;

import android.content.Context;

import io.jaldafen.android.core.main.SdkCore;

public class Carrot extends SdkCore {

  private Carrot(Context ctx) {
    super(ctx);
  }

  public interface Callback<T> extends io.jaldafen.android.Callback<T> {}
}
