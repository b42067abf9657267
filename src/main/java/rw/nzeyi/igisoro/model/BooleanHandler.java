/*
 * Single-method callback that receives one boolean result.
 */
package rw.nzeyi.igisoro.model;

public interface BooleanHandler {
    void handle(boolean b);
}
