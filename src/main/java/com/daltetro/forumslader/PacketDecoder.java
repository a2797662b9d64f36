/*
 * Reads a speed from each packet into Forumslader.values key 427 and starts a 50-tick cooldown,
 * which tickCooldown counts down to zero.
 */
package com.daltetro.forumslader;

public class PacketDecoder {

	private int cooldown;

	public PacketDecoder() {
		cooldown = 0;
	}
	protected static final char[] HEX_DIGITS =
			"0123456789ABCDEF".toCharArray();

	public void handlePacket(byte[] packet, int length) {
		long speed;
		// Bit 0 of the first byte selects a one-byte or two-byte little-endian value at offset 1.
		if((packet[0]&0x01)==0) speed = readLittleEndian(packet, 1, 1);
		else speed = readLittleEndian(packet, 1, 2);
		Forumslader.values.setLong(427, speed);
		cooldown = 50;

	}

	/**
	 * Returns 0 for a buffer that is too short or for a length other than 1, 2 or 4. For example,
	 * bytes 0x34, 0x12 give 0x1234, which is 4660.
	 */
	public long readLittleEndian(byte[] buffer, int offset, int length){

		if((buffer.length<offset+length)) return 0;
		if(length==1) return (buffer[offset]&0xFF);
		if(length==2) return ((long) (buffer[offset]&0xFF))+(((buffer[offset+1])&0xFF)<<8);
		if(length==4) return (long) (((buffer[offset]&0xFF))    +(((buffer[offset+1])&0xFF)<<8)+(((buffer[offset+2])&0xFF)<<16)+(((long)(buffer[offset+3])&0xFF)<<24));
		return 0;
	}
	public void tickCooldown(){
		if(cooldown>0) cooldown--;
	}
	public int getCooldown(){
		return cooldown;
	}
}
