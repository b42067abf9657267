/*
 * Player for choices made on this device during a Bluetooth game. Each hole or direction is sent
 * to the peer as a five-byte packet and also kept here so the game loop can pull it once. Reset
 * and exit are forwarded the same way. With assistance on, an AutoGamePlayer for the same side
 * supplies hints. validatePacket and composePacket define the wire format that BTRemoteGamePlayer
 * checks on the other end.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;

import rw.nzeyi.igisoro.bluetooth.ConnectedThread;

public class BTLocalGamePlayer extends GamePlayer {

    final boolean isHost;
    private final boolean assisted;
    private AutoGamePlayer auto = null;
    private ConnectedThread connection = null;
    private byte dir = -1;
    private boolean dirAvailable = false;
    private byte hole = -1;
    private boolean holeAvailable = false;
    public final static byte DATA_TYPE_DIR = 6;
    public final static byte DATA_TYPE_HOLE = 11;
    public final static byte DATA_TYPE_RESET = 17;
    public final static byte DATA_TYPE_EXIT = 15;

    public BTLocalGamePlayer(boolean host, byte side, boolean assisted, byte level) {
        super(side);
        isHost = host;
        this.assisted = assisted;
        if(assisted)
            auto = new AutoGamePlayer(side, level);
    }

    @Override
    public boolean requireManualChoice() {
        return true;
    }

    @Override
    public boolean requireHint() {
        return assisted;
    }

    public void setConnection(ConnectedThread connection) {
        this.connection = connection;
    }

    @Override
    public boolean isDirectionAvailable(GameModel model) {
        return dirAvailable;
    }

    @Override
    public boolean pullDirection() {
        // The flag drops on the first pull, so isDirectionAvailable reports a sent direction only
        // once; the remaining bits are read only by pulling again without checking the flag.
        dirAvailable = false;
        boolean retVal = (dir & 0b1) == 0b1;
        dir = (byte) (dir >>> 1);
        return retVal;
    }

    @Override
    public void setManualDirection(byte dir) {
        // Without a running connection the choice is dropped: nothing is sent, and neither dir nor
        // the availability flag changes.
        if(connection == null || !connection.isRunning())
            return;
        connection.write(composePacket(DATA_TYPE_DIR, dir));
        this.dir = dir;
        dirAvailable = true;
    }

    @Override
    public void onGameReset() {
        if(connection == null || !connection.isRunning())
            return;
        connection.write(composePacket(DATA_TYPE_RESET, (byte) 0));
    }

    @Override
    public void onGameExit() {
        if(connection == null || !connection.isRunning())
            return;
        connection.write(composePacket(DATA_TYPE_EXIT, (byte) 0));
    }

    @Override
    public boolean isHoleAvailable(GameModel model) {
        return holeAvailable;
    }

    @Override
    public byte getHole() {
        // Reading the hole consumes it, so the same choice is not handed out twice.
        holeAvailable = false;
        return hole;
    }

    @Override
    public void setManualHole(byte hole) {
        if(connection == null || !connection.isRunning())
            return;
        connection.write(composePacket(DATA_TYPE_HOLE, hole));
        holeAvailable = true;
        this.hole = hole;
    }

    @Override
    public boolean isHintedDirectionAvailable(GameModel model) {
        // Without assistance no hint is ever available, and getHintedHole returns -1.
        if(!assisted || auto == null)
            return false;
        return auto.isDirectionAvailable(model);
    }

    @Override
    public boolean pullHintedDirection() {
        if(!assisted || auto == null)
            return false;
        return auto.pullDirection();
    }

    @Override
    public boolean isHintedHoleAvailable(GameModel model) {
        if(!assisted || auto == null)
            return false;
        // Each call reruns the automatic decision on the current board, which refreshes the hint
        // that getHintedHole and pullHintedDirection then return.
        return auto.isHoleAvailable(model);
    }

    @Override
    public byte getHintedHole() {
        if(!assisted || auto == null)
            return -1;
        return auto.getHole();
    }

    // Packet layout: 0x17, type, data, 0x74, xor of the first four bytes
    public static boolean validatePacket(byte[] data, int size) {
        // Checks run in order: exact length 5, the two fixed marker bytes, the xor checksum, then
        // one of the four known types; the data byte itself is not range-checked.
        if(size != 5)
            return false;
        if(data[0] != 0x17 || data[3] != 0x74)
            return false;
        byte xor = (byte) (data[0] ^ data[1] ^ data[2] ^ data[3]);
        if(data[4] != xor)
            return false;
        return data[1] == DATA_TYPE_DIR || data[1] == DATA_TYPE_HOLE || data[1] == DATA_TYPE_EXIT || data[1] == DATA_TYPE_RESET;
    }

    public static byte[] composePacket(byte type, byte data) {
        byte[] packet = new byte[5];
        packet[0] = 0x17;
        packet[1] = type;
        packet[2] = data;
        packet[3] = 0x74;
        // Example: type DATA_TYPE_DIR (6) with data 5 gives 0x17 ^ 0x06 ^ 0x05 ^ 0x74 = 0x60, so
        // the packet is 17 06 05 74 60.
        packet[4] = (byte) (packet[0] ^ packet[1] ^ packet[2] ^ packet[3]);
        return packet;
    }

    @Override
    public boolean handleSpecialRequests(Context context, GameModel model) {
        return false;
    }
}
