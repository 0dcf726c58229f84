/*
 * Declares an empty class with no superclass clause and no members.
 */
package com.calrania.sanguoagez;

public class MyWebChromeClient {
}
