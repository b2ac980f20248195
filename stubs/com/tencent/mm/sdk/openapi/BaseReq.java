// Stand-in for the old WeChat SDK (not served by any registry): a request sent to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
