/*
 * Batches statistic records in memory and hands them to the record manager as Base64 strings. The
 * manager has two CacheBuffer instances, a normal one and a delayed one, and each keeps a session
 * header and a run of length-prefixed trace records. A package is saved when a trace would push
 * the trace buffer past 4096 bytes, when the session is replaced while traces are pending, or on
 * an explicit flush. Saving packs the session and the traces, compresses them natively, prefixes a
 * fixed header and stores the result under a key that carries a level. The outer methods and the
 * buffer's entry points are synchronized, so writes and saves on one manager are serialized.
 */
package com.taobao.statistic.core;

import com.taobao.statistic.base.RuntimeHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.garnevio.common.codec.binary.base64.Base64Codec;
import org.garnevio.android.utils.IntConverter;
import org.garnevio.android.utils.NDKUtils;
import org.garnevio.android.utils.ShortConverter;
import org.garnevio.android.utils.StringUtils;

/**
 * 数据Cache管理器.
 */
public class DataCacheManager extends RuntimeHolder {
	
	class CacheBuffer {
		/**
		 * Holds records, each a 2-byte length followed by its bytes; appendRecord keeps it near
		 * 4096 bytes.
		 */
		private ByteArrayOutputStream traceBuffer = new ByteArrayOutputStream(4096);
		/**
		 * Holds only the latest session header, which is written in front of the traces of every
		 * package.
		 */
		private ByteArrayOutputStream sessionBuffer = new ByteArrayOutputStream(2048);
		/**
		 * Passed unchanged to NDKUtils.Compress.
		 */
		private int compressKey = 6170;
		/**
		 * Twelve bytes written into every package header after the record count.
		 */
		private final byte[] paddingTail = new byte[12];
		/**
		 * When true, saved keys get a "_delay" suffix.
		 */
		private boolean delayed = false;
		private Random random = new Random();
		/**
		 * Counts the records in traceBuffer and goes into the package header.
		 */
		private int recordCount = 0;
		
		public CacheBuffer(boolean isDelay) {
			delayed = isDelay;
		}
		
		/**
		 * With no session yet, the data is stored as the session. If a session exists and traces
		 * are pending, those traces are first saved at level 5 under the old session and then
		 * cleared. In every case the old session is replaced. Returns false for null or empty data
		 * or a failed write.
		 */
		synchronized boolean writeSession(byte[] data) {
			boolean writeFlag = false;
			if (data == null || data.length <= 0) {
				return writeFlag;
			}
			if (sessionBuffer.size() > 0) {
				if (traceBuffer.size()>0) {
					saveToStore(5);
					sessionBuffer.reset();
					try {
						sessionBuffer.write(data);
						writeFlag = true;
					} catch (IOException e) {
						e.printStackTrace();
						runtime.getExecProxy().onCaughException(e);
					}
					// Cleared even when saveToStore returned false, so pending traces never end up
					// paired with the new session.
					traceBuffer.reset();
				} else {
					sessionBuffer.reset();
					try {
						sessionBuffer.write(data);
						writeFlag = true;
					} catch (IOException e) {
						e.printStackTrace();
						runtime.getExecProxy().onCaughException(e);
					}
				}
			} else {
				try {
					sessionBuffer.write(data);
					writeFlag = true;
				} catch (IOException e) {
					e.printStackTrace();
					runtime.getExecProxy().onCaughException(e);
				}
			}
			return writeFlag;
		}
		
		/**
		 * A package needs both a session and traces, so with either one empty nothing is saved and
		 * the trace buffer is kept.
		 */
		public synchronized void flush(int level) {
			if (saveToStore(level)) {
				traceBuffer.reset();
				TBSLog.info(2, "Flush", "Success");
			}
		}
		
		/**
		 * Example: with 4000 bytes buffered and a 100-byte record, 100 + 4 + 4000 = 4104 > 4096,
		 * so the buffer is saved at level 5, cleared on success, and the record starts a fresh
		 * buffer. If the save fails, the buffer is not cleared and the record is still appended.
		 */
		synchronized boolean appendRecord(byte[] data) {
			boolean isFull = false;
			if (data != null && data.length > 0) {
				short length = (short) (data.length);
				if (length + 4 + traceBuffer.size() > 4096) {
					if (saveToStore(5)) {
						traceBuffer.reset();
					}
					isFull = true;
				}
				byte[] shortBytes = ShortConverter.toBytes(length);
				// Resets after a clear also drop the count, because clearing the buffer elsewhere
				// never touches recordCount.
				if (traceBuffer.size() == 0) {
					this.recordCount = 0;
				}
				traceBuffer.write(shortBytes, 0, 2);
				traceBuffer.write(data, 0, data.length);
				
				this.recordCount++;
			}
			return isFull;
		}
		
		/**
		 * Clamps level to 0–9, so 12 yields "Res_9_<millis>_<random>". The random part keeps keys
		 * apart within one millisecond.
		 */
		private String buildSaveKey(int level) {
			if (level < 0) {
				level = 0;
			}
			if (level > 9) {
				level = 9;
			}
			return String.format("Res_%s_%s_%s", level,
					 System.currentTimeMillis(),random.nextInt(Integer.MAX_VALUE));
		}
		
		private boolean saveToStore(int level) {
			byte[] packageBytes = buildPackage(false);
			if (packageBytes != null && packageBytes.length > 0) {
				String base64PackageStr = Base64Codec.encodeToString(packageBytes);
				if (StringUtils.isEmpty(base64PackageStr)) {
					return false;
				}
				String saveKey = buildSaveKey(level);
				if (delayed) {
					saveKey += "_delay";
				}
				runtime.getRecordManager().save(saveKey,base64PackageStr);
				return true;
			}
			return false;
		}
		
		/**
		 * Packs a 2-byte session length, the session, and the traces, then compresses them.
		 * Example: a 100-byte session and 300 trace bytes give rawSize 402. The header is 4 + 2 +
		 * 2 + 2 + 12 = 22 bytes ahead of the compressed data. Returns null if either buffer is
		 * empty, compression fails or a write throws.
		 */
		private synchronized byte[] buildPackage(boolean isUsedImage) {
			byte[] resultBytes = null;
			short sessionBufferSize = (short) (sessionBuffer.size());
			short tracesBufferSize = (short) (traceBuffer.size());
			if (sessionBufferSize <= 0 || tracesBufferSize <= 0) {
				return resultBytes;
			}
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				byte[] intBytes = ShortConverter.toBytes(sessionBufferSize);
				baos.write(intBytes);
				
				byte[] bSessionBuffer = sessionBuffer.toByteArray();
				baos.write(bSessionBuffer);
				
				byte[] bTracesBuffer = traceBuffer.toByteArray();
				baos.write(bTracesBuffer);
				
				short rawSize = (short) (sessionBufferSize + tracesBufferSize + 2);
				byte[] compressedPackage=null;
				try{
					compressedPackage = NDKUtils.Compress(baos.toByteArray(), 0, rawSize, this.compressKey);
				}catch(Throwable e){
					// native compression unavailable; no package is built
				}
				if (compressedPackage != null) {
					// header: flag, compressed size, raw size, record count, padding; then the compressed data
					baos.reset();
					intBytes= IntConverter.getBytes( 0);
					baos.write(intBytes);
					short compressedSize  = (short) (compressedPackage.length);
					byte[] shortBytes=ShortConverter.toBytes( compressedSize);
					baos.write(shortBytes);
					shortBytes=ShortConverter.toBytes( rawSize);
					baos.write(shortBytes);
					shortBytes=ShortConverter.toBytes((short)recordCount);
					baos.write(shortBytes);
					baos.write(paddingTail);
					baos.write(compressedPackage);
					resultBytes = baos.toByteArray();
				}
			} catch (Exception e) {
				resultBytes = null;
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					baos = null;
				}
			}
			return resultBytes;
		}
	}
	/**
	 * Receives appendTrace records; delayCache receives appendDelayTrace records. Both share the
	 * same session headers.
	 */
	private CacheBuffer normalCache=null;
	private CacheBuffer delayCache=null;
	
	public DataCacheManager(StatisticEngine engine) {
		super(engine);
		
		normalCache = new CacheBuffer(false);
		delayCache = new CacheBuffer(true);
	}
	
	synchronized void uploadSession(){
		if(!runtime.getConfig().isEnabled()){
			return;
		}
		// Skipped when there is no header or reporting is disabled; the header is written as
		// UTF-8.
		String sessionData=runtime.getSessionManager().buildReportHeader();
    	if(StringUtils.isEmpty(sessionData)){
    		return;
    	}
    	TBSLog.info(1, "SessionData", sessionData);
    	try {
			writeData(sessionData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each cache may save its own pending traces before taking the new session.
	 */
	synchronized void writeData(byte[] data){
		this.normalCache.writeSession(data);
		this.delayCache.writeSession(data);
	}
	
	public synchronized void flush(int level){
		this.normalCache.flush(level);
		this.delayCache.flush(level);
	}
	
	synchronized void appendTrace(byte[] data){
		boolean result=this.normalCache.appendRecord(data);
		// Asks the callback handler to send pending data whenever a trace arrives at a full
		// buffer.
		if(result){
			runtime.getCallbackHandler().flushPending();
		}
	}
	
	synchronized void appendDelayTrace(byte[] data){
		boolean result=this.delayCache.appendRecord(data);
		if(result){
			runtime.getCallbackHandler().flushPending();
		}
	}
}
