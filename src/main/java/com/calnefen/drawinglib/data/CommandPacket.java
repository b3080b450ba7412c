/*
 * Builds outgoing commands in the header layout that Packet.parseHeader reads: one command byte,
 * then a 4-byte big-endian total length, then the data. Builder fills one CommandPacket, so build
 * returns that same instance on every call. Code, text, reply message and attachment are set
 * separately through setters.
 */
package com.calnefen.drawinglib.data;

public class CommandPacket extends Packet {

    private int replyMessage = -1;
    private int code = -10000;
    private String text = "";
    private Object attachment;

    public void setText(String text) {
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] toBytes() {
        // The length field includes the 5 header bytes. Example: 3 data bytes give a total and an
        // array of 8, and parseHeader subtracts 5 to get 3 back.
        int dataLength = CMD_LENGTH + TOTAL_SIZE_LENGTH + (data != null ? data.length : 0);

        // 包头 (5bytes) + 数据
        byte[] retVal = new byte[dataLength];
        // Only the low 8 bits of command are written.
        int pos = 0;
        // 1. 添加cmd
        retVal[pos] = (byte) command;
        // cmd
        pos += CMD_LENGTH;
        // 2. 添加总大小
        byte[] lengthBytes = ByteUtils.intToBytes(dataLength);
        System.arraycopy(lengthBytes, 0, retVal, pos, lengthBytes.length);
        pos += lengthBytes.length;

        // 3. 添加预留的数据
        if (data != null && data.length > 0) {
            // 写入数据
            System.arraycopy(data, 0, retVal, pos, data.length);
            // 一次写完
            return retVal;
        } else {
            return retVal;
        }
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public int getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(int replyMessage) {
        this.replyMessage = replyMessage;
    }

    public static class Builder {

        CommandPacket packet = new CommandPacket();

        public Builder withCommand(byte command){
            packet.command = command;
            return this;
        }

        public Builder withData(byte[] data){
            // Stores the array reference itself, so later changes to that array show up in
            // toBytes.
            packet.data = data;
            return this;
        }

        public CommandPacket build(){
            return packet;
        }
    }

}
