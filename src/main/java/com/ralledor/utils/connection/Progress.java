/*
 * Mutable pair of byte counts for one transfer, updated as chunks move and read by listeners, with
 * no reset or bounds checks.
 */
package com.ralledor.utils.connection;

/**
 * 一次传输的进度（已传输的字节 / 总字节）
 */
public class Progress {
	private long current;
	private long total;

	public long getCurrent() {
		return current;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
}
