/*
 * Receives each parsed model or error message from the response parsers.
 */
package com.cytelin.netview.http;

import com.cytelin.netview.model.BasicModel;

public interface ParserCallback {
	public void onReceiveElement(final BasicModel model);
	public void onReceiveError(final String msg);
}
