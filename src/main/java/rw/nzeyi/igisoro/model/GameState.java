/*
 * Byte codes for the steps of GameModel's move state machine, stored in ctxt_state and dispatched
 * in onStep.
 */
package rw.nzeyi.igisoro.model;

public interface GameState {
    byte STATE_WAIT_USER_PICK_HOLE = 0;
    byte STATE_USER_PICKS_HOLE = 1;
    byte STATE_EMPTY_USER_PICK = 2;
    byte STATE_SOW_PUT_ONE = 3;
    byte STATE_CAPTURE = 4;
    byte STATE_CAPTURE_FILL_STOCK = 5;
    byte STATE_WAIT_USER_PICK_DIR = 6;
    byte STATE_USER_PICKS_DIR = 7;
    byte STATE_SOW_END = 8;
}
