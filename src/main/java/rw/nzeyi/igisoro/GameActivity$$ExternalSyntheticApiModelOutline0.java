/*
 * Declares an empty final class with no fields or methods.
 */
package rw.nzeyi.igisoro;

public final /* synthetic */ class GameActivity$$ExternalSyntheticApiModelOutline0 {
}
