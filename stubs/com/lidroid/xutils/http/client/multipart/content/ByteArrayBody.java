// Stand-in for the xUtils 2 library (not served by any registry): a file part of a multipart
// request, handed on to httpmime's ByteArrayBody.
package com.lidroid.xutils.http.client.multipart.content;

public class ByteArrayBody extends org.apache.http.entity.mime.content.ByteArrayBody {

	public ByteArrayBody(byte[] data, String filename) {
		super(data, filename);
	}
}
