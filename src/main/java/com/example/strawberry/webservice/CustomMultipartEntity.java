/*
 * Multipart HTTP body that reports upload progress. writeTo wraps the target stream in a counting
 * stream, and every write then passes the running total of bytes written to the listener.
 */
package com.example.strawberry.webservice;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带上传进度的Multipart请求体
 */
public class CustomMultipartEntity extends MultipartEntity {

	/**
	 * Must be non-null, because the counting stream calls it on every write without a check.
	 */
	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// Each call makes a new counter, so a second writeTo reports from 0 again.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	/**
	 * 进度监听，num为已写出的字节数
	 */
	public interface ProgressListener {
		void transferred(long num);
	}

	// 统计写出的字节数并通知监听
	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Counted only after the underlying write returns, so bytes from a failed write are
			// never reported. Chunks of 4096 and then 100 bytes report 4096 and then 4196.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
