package com.android.tools.r8;

/**
 * Stand-in for the marker class that the Android toolchain (R8/D8) synthesises as the parent of
 * desugared records; no published package holds it, so the app compiles this empty one.
 */
public abstract class RecordTag {
}
