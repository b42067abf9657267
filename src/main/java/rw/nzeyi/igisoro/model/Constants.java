/*
 * Shared constants; SIDE_DOWN is side 0, where local players are placed.
 */
package rw.nzeyi.igisoro.model;

public interface Constants {
    byte SIDE_DOWN = 0;
}
