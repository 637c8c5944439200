/*
 * An empty public class with no fields, constructors or methods.
 */
package com.calmeren.adamlite.Commons;

public class MyHttpClient {
}
