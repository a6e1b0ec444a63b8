/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.ralrolio.sdk.audience;

public class KATConclude {
}
