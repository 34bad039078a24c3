/*
 * Declares a Runnable whose constructor and run method have empty bodies.
 */
package com.cytelin.netview.http;

public class StationCurrentTask implements Runnable {

	public StationCurrentTask() {
	}

	@Override
	public void run() {
	}

}
