/*
 * Wraps a stream so that skip keeps going until n bytes are skipped or the end of the stream is
 * reached.
 */
package com.torsazo.appstore.client2.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip()跳过足n个字节或到流末尾为止
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// When the inner skip makes no progress, reading one byte tells the end of the stream
			// (a negative result) apart from a stall, and that byte counts as one skipped.
			if (bytesSkipped == 0L) {
				if (read() < 0) {
					break;
				}
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}

}
