/*
 * Decides when buffered trace data should be flushed. Each vote call records the current buffer
 * size and the native trace size, and may raise a flag. consumeVote reads and clears that flag.
 * getInfo formats the last inputs for logging.
 */
package com.taobao.statistic.strategy;

import com.taobao.statistic.TBS;

/**
 * 磁盘写入流控策略实现类
 * 此策略类，内置了基于java层ringbuffer使用率、ndk层缓冲区大小、距离上次flush时间间隔、磁盘写入长度计数抽象策略类。
 */
public class WriteTraceStrategy {
	
	private double dataFlushRatio = 1;
	private int flushIntervalMs = 0;
	
	private double localFileSizeLimit = 0;
	
	/**
	 * Start of the current flush interval, moved forward whenever a vote is raised.
	 */
	private long timestamp = System.currentTimeMillis();
	private long elapsedTime = 0;
	
	private boolean voteFlag = false;
	
	private double maxBufferSize = 0;
	private double currentDataSize = 0;
	
	private double localTraceFileSize = 0;
	
	private int fileOutCounter = 0;
	private int fileOutCountMax = 0;
	

	public WriteTraceStrategy(double maxBufferSize,
				double howMuchDataMustFlush,
				int howLongMustFlush,
				double howMuchNDKSizeMustFlush,
				int fileOutCountMax) {
		if (!(maxBufferSize > 0 &&
				howLongMustFlush > 0 &&
				howMuchDataMustFlush > 0 && 
				howMuchDataMustFlush < 1 &&
				howMuchNDKSizeMustFlush > 0 &&
				fileOutCountMax > 0)) {
			// Invalid arguments are only reported through the crash handler. The fields keep their
			// initial values and the object is still built.
			try {
				throw new Exception("The arguments of the WriteTraceStrategy class is unvalid.");
			} catch (Exception e) {
				e.printStackTrace();
				TBS.CrashHandler.onCaughException(e);
			}
		}
		else {
			this.dataFlushRatio = howMuchDataMustFlush;
			this.flushIntervalMs = howLongMustFlush;
			this.maxBufferSize = maxBufferSize;
			this.localFileSizeLimit = howMuchNDKSizeMustFlush;
			this.fileOutCountMax = fileOutCountMax;
		}
	}
	
	/**
	 * 添加一轮投票
	 * @param dataSize ：java层缓冲区长度
	 * @param localTraceFilesize ：磁盘缓存中的trace大小
	 */
	public void vote(double dataSize, double localTraceFilesize) {
		currentDataSize = dataSize;
		
		long curTimeStamp = System.currentTimeMillis();
		elapsedTime = System.currentTimeMillis() - timestamp;
		
		this.localTraceFileSize = localTraceFilesize;
		
		// With the helper's limit of 10240, a dataSize of 10300 raises the vote at once, whatever
		// the time or native size.
		if (dataSize > maxBufferSize) { //java层缓冲区超出上限时立即写入
			voteFlag = true;
			timestamp = System.currentTimeMillis();
		} else {
			long sinceLastFlush = curTimeStamp - timestamp;
			// Counter runs 0, 1, …, 19, 0, …; with fileOutCountMax 20 it hits 19 on the 20th call
			// above the limit and every 20 calls after.
			if (localTraceFilesize > localFileSizeLimit) { //磁盘缓存超过上限时，按计数间隔写入
				if(this.fileOutCounter % this.fileOutCountMax == this.fileOutCountMax - 1) {
					voteFlag = true;
					timestamp = curTimeStamp;
				}
				this.fileOutCounter = (this.fileOutCounter + 1) % this.fileOutCountMax;
			} else {
				// A native size exactly equal to the limit takes this branch but keeps the
				// counter.
				if(localTraceFilesize < localFileSizeLimit) {//磁盘缓存低于上限时，重置计数
					this.fileOutCounter = 0;
				}
				// Needs more than one interval since the last flush, plus either a fill ratio
				// above dataFlushRatio or at least two whole intervals. With 60000 ms and 0.3:
				// after 70 s, 4000/10240 is about 0.39 and votes, but 1000 bytes does not, since
				// 70000/60000 is 1. After 125 s, any size votes.
				if (sinceLastFlush > this.flushIntervalMs && 
					((dataSize / maxBufferSize > this.dataFlushRatio) || sinceLastFlush / this.flushIntervalMs >= 2)) {
					voteFlag = true;
					timestamp = curTimeStamp;
				}
			}
		}
	}
	
	/**
	 * A consumed vote also restarts the clock, so elapsed time counts from the last flush.
	 */
	public boolean consumeVote() {
		// A raised flag stays set through later votes until it is consumed here.
		boolean value = voteFlag;
		voteFlag = false;
		
		if (value) {
			timestamp = System.currentTimeMillis();
		}
		
		return value;
	}
	
	public String getInfo() {
		return "(" +
				"BufferSize(" + this.currentDataSize + "/" + this.maxBufferSize + "):" + this.dataFlushRatio + "," +
				"Time(" + this.elapsedTime + "/" + this.flushIntervalMs + ")," + 
				"LocalFileSize(" + this.localTraceFileSize + "/" + localFileSizeLimit + ")";
	}
}
