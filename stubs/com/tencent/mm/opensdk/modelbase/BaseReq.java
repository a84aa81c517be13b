/* Stand-in for WeChat's opensdk (a billing service, not rebuilt here): a request to WeChat. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
