// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.core.logging;

public enum SdkLogLevel { NONE, INFO }
