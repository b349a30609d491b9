/*
 * Declares an empty class with no fields or methods.
 */
package br.com.torlavia.update;

public class LSSUpdateServer {
}
