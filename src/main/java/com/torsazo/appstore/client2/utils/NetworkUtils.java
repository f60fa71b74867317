/*
 * Declares an empty utility class with no fields or methods.
 */
package com.torsazo.appstore.client2.utils;

public class NetworkUtils
{
}
