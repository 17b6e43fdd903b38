package com.taobao.statistic.util;

/**
 * A simple ring buffer implementation.<br>
 * <br>
 * If the write position reaches the end, it wll return to the start to write <br>  
 * If the read position reaches the end, it wll return to the start to read
 *
 */
public class RingBuffer 
{
	/**
	 * Internal buffer to store data
	 */
	private byte[] buffer				= null;
	/**
	 * number of bytes total that have been written.
	 */
	private long writeCount				= 0;
	/**
	 * number of bytes total that have been bytes read.
	 */
	private long readCount				= 0;
	
	/**
	 * Position of end. Negative while no end has been reached; once it is
	 * non-negative no more bytes are written.
	 */
	private long endPosition			= -1;

	/**
	 *
	 * @param fixSize buffer size
	 */
	public RingBuffer(int fixSize)
	{
		// fixSize must be positive: readIndex() and writeIndex() take counts modulo this length,
		// and a zero-length buffer makes that modulo throw.
		this.buffer			= new byte[fixSize];
	}

	/**
	 * Write into the buffer
	 * @param fromBuffer buffer to read data from
	 * @param fromOffset position to start in fromBuffer
	 * @param writeLength number of bytes to read from fromBuffer
	 * @return number of bytes written
	 */
	public synchronized int write(byte[] fromBuffer, int fromOffset, int writeLength) 
	{
		if ((endPosition >= 0) || (0 == writeLength))
		{
			// don't do anything if we've previously hit the end
			return 0;
		}

		// Capping at freeSpace() means unread bytes are never overwritten. Bytes beyond the cap
		// are dropped, and the return value tells the caller how many were taken.
		int written = Math.min(writeLength, this.freeSpace());
		
		int remaining = written;
		while (remaining > 0)
		{
			int currentLength = remaining;
			int writePos = this.writeIndex();
			// Splits the copy at the array end. With length 8, write index 6 and 5 bytes, it
			// copies 2 bytes to 6..7 and then 3 bytes to 0..2.
			currentLength = Math.min(currentLength, (this.buffer.length - writePos)); // don't let it go past the end
			
			System.arraycopy(fromBuffer, fromOffset, this.buffer, writePos, currentLength);
			
			this.writeCount += currentLength; // keep track of how much is written
			remaining -= currentLength; // keep track of how much is left to write
			fromOffset += currentLength; // move the offset accordingly			
		}
		
		return written;
	}

	/**
	 * Read bytes from the buffer. Once the end position is set and all written
	 * bytes have been read, this returns -1.
	 * @param toBuffer buffer to read into from this
	 * @param toOffset position to start in toBuffer
	 * @param readLength number of bytes to read into toBuffer
	 * @return number of bytes read, -1 on end
	 */
	public synchronized int read(byte[] toBuffer, int toOffset, int readLength) 
	{
		// Once the end is set, bytes already written can still be read. -1 comes only after they
		// are drained.
		if ((this.endPosition >= 0) && (this.readCount >= this.writeCount))
		{
			return -1; // fail repeatedly
		}

		// With nothing buffered and no end set, this returns 0, not -1.
		int readSize = Math.min(readLength, this.available());
		
		int remaining = readSize;
		while (remaining > 0)
		{
			int currentLength = remaining;
			currentLength = Math.min(currentLength, this.buffer.length - this.readIndex()); // don't let it go past the end
			
			System.arraycopy(this.buffer, this.readIndex(), toBuffer, toOffset, currentLength);
			
			this.readCount += currentLength; // keep track of how much is read
			remaining -= currentLength; // keep track of how much is left to read
			toOffset += currentLength; // move the offset accordingly
		}
		
		return readSize;
	}
	
	/**
	 * Pretend to read all the bytes out of the ring buffer without actually doing anything.
	 * This will have the effect of making {@link #available()} return zero.
	 * The purpose of this is to eat up bytes that we do not need to read.
	 */
	public synchronized void flush()
	{
		this.readCount = this.writeCount;
	}
	
	/**
	 * Number of bytes available to be read.
	 * @return number of readable bytes
	 */
	public int available()
	{
		// The counts are longs, so they do not wrap over long runs. Writes are capped by
		// freeSpace(), so the difference never exceeds the buffer length, and the int cast holds.
		return (int)(this.writeCount - this.readCount);
	}

	/**
	 * Number of bytes that can be written. This is limited by the size;
	 * once the end position is set, this returns zero.
	 *
	 * @return number of bytes that can be written
	 */
	public int freeSpace()
	{
		if (this.endPosition >= 0)
		{
			return 0;  // once we've hit an end, we can't write any more
		}
		return this.buffer.length - this.available();
	}

	/**
	 * Max size of the ring buffer.
	 * @return size in <code>byte[]</code>
	 */
	public int capacity()
	{
		return this.buffer.length;
	}
	
	/**
	 * Get the index of the buffer at which to read the next value.
	 * @return read position in buffer
	 */
	private int readIndex()
	{
		// The index comes from the running total, so no separate wrapped pointer has to be kept in
		// step.
		return (int)(this.readCount % this.buffer.length);
	}
	
	/**
	 * Get the index of the buffer at which to write the next value.
	 * @return write position in buffer
	 */
	private int writeIndex()
	{
		return (int)(this.writeCount % this.buffer.length);
	}
}
