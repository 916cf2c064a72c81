/*
 * Callback that takes a response stream, used by Order and by Shop's image loader.
 */
package com.norletor;

import java.io.InputStream;

public interface Receive {
	public void receive(InputStream in);
}
