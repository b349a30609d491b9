/*
 * Declares an entry point whose main method returns immediately.
 */
package br.com.torlavia.update;

public class LSSUpdateMain {
    public static void main(String[] args) throws LSSUpdateException {
    }
}
