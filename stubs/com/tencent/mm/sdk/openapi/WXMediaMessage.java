// Stand-in for the old WeChat SDK (not served by any registry): a shared message (title,
// description, thumbnail bytes) around a media object such as WXWebpageObject.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
