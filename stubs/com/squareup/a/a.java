// Stand-in for an obfuscated outside library class, of which the app only reads the shared
// instance a.a. It holds no state and does nothing.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
